/*
 * Gives typed access to the views of the item_course layout, so callers avoid repeated id lookups.
 * Both inflate methods end in bind, and bind can also be called directly on a view tree that
 * already exists. bind resolves each required child by id and stops at the first one it cannot
 * find, throwing an exception that carries that id's resource name. A returned instance therefore
 * has every field set. The root card is held twice, once as rootView and once as cardCourse.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemCourseBinding implements ViewBinding {
  /**
   * The root of the bound tree, returned by getRoot; bind sets it to the same object as
   * cardCourse.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Not looked up by id: bind casts the root view itself, so this field and rootView always refer
   * to one object.
   */
  @NonNull
  public final MaterialCardView cardCourse;

  @NonNull
  public final CheckBox cbSelect;

  @NonNull
  public final TextView chipGrabStatus;

  @NonNull
  public final LinearLayout layoutCapacity;

  @NonNull
  public final ProgressBar progressCapacity;

  @NonNull
  public final TextView tvCapacity;

  @NonNull
  public final TextView tvCourseCode;

  @NonNull
  public final TextView tvCourseName;

  @NonNull
  public final TextView tvCredits;

  @NonNull
  public final TextView tvLocation;

  @NonNull
  public final TextView tvOpenState;

  @NonNull
  public final TextView tvPriority;

  @NonNull
  public final TextView tvRating;

  @NonNull
  public final TextView tvReason;

  @NonNull
  public final TextView tvSchedule;

  @NonNull
  public final TextView tvTeacher;

  @NonNull
  public final View viewPriorityStripe;

  /**
   * Private, so instances come only from bind, which reaches this call only after every lookup
   * returned a non-null view.
   */
  private ItemCourseBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardCourse, @NonNull CheckBox cbSelect,
      @NonNull TextView chipGrabStatus, @NonNull LinearLayout layoutCapacity,
      @NonNull ProgressBar progressCapacity, @NonNull TextView tvCapacity,
      @NonNull TextView tvCourseCode, @NonNull TextView tvCourseName, @NonNull TextView tvCredits,
      @NonNull TextView tvLocation, @NonNull TextView tvOpenState, @NonNull TextView tvPriority,
      @NonNull TextView tvRating, @NonNull TextView tvReason, @NonNull TextView tvSchedule,
      @NonNull TextView tvTeacher, @NonNull View viewPriorityStripe) {
    this.rootView = rootView;
    this.cardCourse = cardCourse;
    this.cbSelect = cbSelect;
    this.chipGrabStatus = chipGrabStatus;
    this.layoutCapacity = layoutCapacity;
    this.progressCapacity = progressCapacity;
    this.tvCapacity = tvCapacity;
    this.tvCourseCode = tvCourseCode;
    this.tvCourseName = tvCourseName;
    this.tvCredits = tvCredits;
    this.tvLocation = tvLocation;
    this.tvOpenState = tvOpenState;
    this.tvPriority = tvPriority;
    this.tvRating = tvRating;
    this.tvReason = tvReason;
    this.tvSchedule = tvSchedule;
    this.tvTeacher = tvTeacher;
    this.viewPriorityStripe = viewPriorityStripe;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCourseBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout parameters from a container and is attached
    // to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCourseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, so parent serves only to build the root's layout
    // parameters and the inflater returns the inflated root rather than parent; attaching is done
    // by addView below instead.
    View root = inflater.inflate(R.layout.item_course, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCourseBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that after a break it still holds the id of the
    // lookup that failed.
    int id;
    missingId: {
      // Throws ClassCastException when the given root is not a MaterialCardView; no id lookup is
      // made for the root.
      MaterialCardView cardCourse = (MaterialCardView) rootView;

      // Each step sets id before its lookup. findChildViewById searches below rootView and yields
      // null when nothing matches, and a null leaves the block with id naming that view. Checks
      // run in this order, so if both cb_select and tv_teacher are missing, only cb_select is
      // reported.
      id = R.id.cb_select;
      CheckBox cbSelect = ViewBindings.findChildViewById(rootView, id);
      if (cbSelect == null) {
        break missingId;
      }

      id = R.id.chip_grab_status;
      TextView chipGrabStatus = ViewBindings.findChildViewById(rootView, id);
      if (chipGrabStatus == null) {
        break missingId;
      }

      id = R.id.layout_capacity;
      LinearLayout layoutCapacity = ViewBindings.findChildViewById(rootView, id);
      if (layoutCapacity == null) {
        break missingId;
      }

      id = R.id.progress_capacity;
      ProgressBar progressCapacity = ViewBindings.findChildViewById(rootView, id);
      if (progressCapacity == null) {
        break missingId;
      }

      id = R.id.tv_capacity;
      TextView tvCapacity = ViewBindings.findChildViewById(rootView, id);
      if (tvCapacity == null) {
        break missingId;
      }

      id = R.id.tv_course_code;
      TextView tvCourseCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCourseCode == null) {
        break missingId;
      }

      id = R.id.tv_course_name;
      TextView tvCourseName = ViewBindings.findChildViewById(rootView, id);
      if (tvCourseName == null) {
        break missingId;
      }

      id = R.id.tv_credits;
      TextView tvCredits = ViewBindings.findChildViewById(rootView, id);
      if (tvCredits == null) {
        break missingId;
      }

      id = R.id.tv_location;
      TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvLocation == null) {
        break missingId;
      }

      id = R.id.tv_open_state;
      TextView tvOpenState = ViewBindings.findChildViewById(rootView, id);
      if (tvOpenState == null) {
        break missingId;
      }

      id = R.id.tv_priority;
      TextView tvPriority = ViewBindings.findChildViewById(rootView, id);
      if (tvPriority == null) {
        break missingId;
      }

      id = R.id.tv_rating;
      TextView tvRating = ViewBindings.findChildViewById(rootView, id);
      if (tvRating == null) {
        break missingId;
      }

      id = R.id.tv_reason;
      TextView tvReason = ViewBindings.findChildViewById(rootView, id);
      if (tvReason == null) {
        break missingId;
      }

      id = R.id.tv_schedule;
      TextView tvSchedule = ViewBindings.findChildViewById(rootView, id);
      if (tvSchedule == null) {
        break missingId;
      }

      id = R.id.tv_teacher;
      TextView tvTeacher = ViewBindings.findChildViewById(rootView, id);
      if (tvTeacher == null) {
        break missingId;
      }

      id = R.id.view_priority_stripe;
      View viewPriorityStripe = ViewBindings.findChildViewById(rootView, id);
      if (viewPriorityStripe == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded; the root is cast again here for the
      // rootView argument.
      return new ItemCourseBinding((MaterialCardView) rootView, cardCourse, cbSelect,
          chipGrabStatus, layoutCapacity, progressCapacity, tvCapacity, tvCourseCode, tvCourseName,
          tvCredits, tvLocation, tvOpenState, tvPriority, tvRating, tvReason, tvSchedule, tvTeacher,
          viewPriorityStripe);
    }
    // Turns the numeric id into its full resource name in the form package:type/entry, so the
    // message ends in, for example, id/tv_rating when that lookup came back null.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException, so code that catches other exception
    // types will not intercept it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
