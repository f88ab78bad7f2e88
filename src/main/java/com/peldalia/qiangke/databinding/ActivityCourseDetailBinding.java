/*
 * Binds the course detail layout, whose root is a ScrollView, to eighteen required child views
 * held in public final fields. inflate builds the tree from R.layout.activity_course_detail and
 * passes its root to bind. bind looks up each child in a fixed order and constructs the binding
 * only when none is missing; otherwise it throws with the resource name of the first gap. The
 * object keeps no other state, and each bind call returns a new instance over the same views.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Two bindings made from the same root share the same view objects, so a change made through one
 * is visible through the other.
 */
public final class ActivityCourseDetailBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView cardCapacity;

  @NonNull
  public final MaterialCardView cardReason;

  @NonNull
  public final Chip chipDetailPriority;

  /**
   * Must be a LinearProgressIndicator from the Material library, or a subclass of it, under the ID
   * progress_detail; a plain ProgressBar there fails in bind.
   */
  @NonNull
  public final LinearProgressIndicator progressDetail;

  @NonNull
  public final LinearLayout rowDetailStatus;

  /**
   * Found through R.id.toolbar, which other layouts also use. Because the search is limited to
   * this root, a toolbar with the same ID on another screen does not interfere.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvDetailCampus;

  @NonNull
  public final TextView tvDetailCapacity;

  @NonNull
  public final TextView tvDetailCategory;

  @NonNull
  public final TextView tvDetailCode;

  @NonNull
  public final TextView tvDetailCredits;

  @NonNull
  public final TextView tvDetailDepartment;

  @NonNull
  public final TextView tvDetailLocation;

  @NonNull
  public final TextView tvDetailName;

  @NonNull
  public final TextView tvDetailRatingCount;

  @NonNull
  public final TextView tvDetailReason;

  @NonNull
  public final TextView tvDetailSchedule;

  @NonNull
  public final TextView tvDetailTeacher;

  /**
   * The order of the parameters must match the argument list in bind. The last twelve are all
   * TextViews, so swapping two of them still compiles and silently wires each field to the wrong
   * view.
   */
  private ActivityCourseDetailBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView cardCapacity, @NonNull MaterialCardView cardReason,
      @NonNull Chip chipDetailPriority, @NonNull LinearProgressIndicator progressDetail,
      @NonNull LinearLayout rowDetailStatus, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvDetailCampus, @NonNull TextView tvDetailCapacity,
      @NonNull TextView tvDetailCategory, @NonNull TextView tvDetailCode,
      @NonNull TextView tvDetailCredits, @NonNull TextView tvDetailDepartment,
      @NonNull TextView tvDetailLocation, @NonNull TextView tvDetailName,
      @NonNull TextView tvDetailRatingCount, @NonNull TextView tvDetailReason,
      @NonNull TextView tvDetailSchedule, @NonNull TextView tvDetailTeacher) {
    // Plain assignments with no view calls, so construction has no side effects on the tree.
    this.rootView = rootView;
    this.cardCapacity = cardCapacity;
    this.cardReason = cardReason;
    this.chipDetailPriority = chipDetailPriority;
    this.progressDetail = progressDetail;
    this.rowDetailStatus = rowDetailStatus;
    this.toolbar = toolbar;
    this.tvDetailCampus = tvDetailCampus;
    this.tvDetailCapacity = tvDetailCapacity;
    this.tvDetailCategory = tvDetailCategory;
    this.tvDetailCode = tvDetailCode;
    this.tvDetailCredits = tvDetailCredits;
    this.tvDetailDepartment = tvDetailDepartment;
    this.tvDetailLocation = tvDetailLocation;
    this.tvDetailName = tvDetailName;
    this.tvDetailRatingCount = tvDetailRatingCount;
    this.tvDetailReason = tvDetailReason;
    this.tvDetailSchedule = tvDetailSchedule;
    this.tvDetailTeacher = tvDetailTeacher;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView given to bind. Adding it to a second parent fails, as it does
    // for any view that already has a parent.
    return rootView;
  }

  @NonNull
  public static ActivityCourseDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Meant for a screen that installs the root itself: no container is passed, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCourseDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot true, inflate would return the parent, so bind would search the parent and
    // cast it to ScrollView. Inflating detached and then calling addView keeps root pointed at
    // this layout.
    View root = inflater.inflate(R.layout.activity_course_detail, parent, false);
    if (attachToParent) {
      // Runs before bind, so if bind then throws, the incomplete view is already a child of
      // parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a root inflated elsewhere from this layout. That root must contain all eighteen
   * IDs, or the exception is thrown before any object exists.
   */
  @NonNull
  public static ActivityCourseDetailBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out and is reported by ID.
    int id;
    missingId: {
      id = R.id.card_capacity;
      // The generic result is cast to the declared type at this assignment, so a view of another
      // class under this ID fails here with ClassCastException.
      MaterialCardView cardCapacity = ViewBindings.findChildViewById(rootView, id);
      if (cardCapacity == null) {
        break missingId;
      }

      id = R.id.card_reason;
      MaterialCardView cardReason = ViewBindings.findChildViewById(rootView, id);
      if (cardReason == null) {
        break missingId;
      }

      id = R.id.chip_detail_priority;
      Chip chipDetailPriority = ViewBindings.findChildViewById(rootView, id);
      if (chipDetailPriority == null) {
        break missingId;
      }

      id = R.id.progress_detail;
      LinearProgressIndicator progressDetail = ViewBindings.findChildViewById(rootView, id);
      if (progressDetail == null) {
        break missingId;
      }

      id = R.id.row_detail_status;
      LinearLayout rowDetailStatus = ViewBindings.findChildViewById(rootView, id);
      if (rowDetailStatus == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Same ID value as the toolbar in other layouts, since R.id constants are app-wide; the
      // match is local only because the search starts at this root.
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_detail_campus;
      TextView tvDetailCampus = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailCampus == null) {
        break missingId;
      }

      id = R.id.tv_detail_capacity;
      TextView tvDetailCapacity = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailCapacity == null) {
        break missingId;
      }

      id = R.id.tv_detail_category;
      TextView tvDetailCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailCategory == null) {
        break missingId;
      }

      id = R.id.tv_detail_code;
      TextView tvDetailCode = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailCode == null) {
        break missingId;
      }

      id = R.id.tv_detail_credits;
      TextView tvDetailCredits = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailCredits == null) {
        break missingId;
      }

      id = R.id.tv_detail_department;
      TextView tvDetailDepartment = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailDepartment == null) {
        break missingId;
      }

      id = R.id.tv_detail_location;
      TextView tvDetailLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailLocation == null) {
        break missingId;
      }

      id = R.id.tv_detail_name;
      TextView tvDetailName = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailName == null) {
        break missingId;
      }

      id = R.id.tv_detail_rating_count;
      TextView tvDetailRatingCount = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailRatingCount == null) {
        break missingId;
      }

      id = R.id.tv_detail_reason;
      TextView tvDetailReason = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailReason == null) {
        break missingId;
      }

      id = R.id.tv_detail_schedule;
      TextView tvDetailSchedule = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailSchedule == null) {
        break missingId;
      }

      id = R.id.tv_detail_teacher;
      TextView tvDetailTeacher = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailTeacher == null) {
        break missingId;
      }

      // All eighteen lookups have succeeded here. The root cast is still unchecked and throws
      // ClassCastException if the layout's root is not a ScrollView.
      return new ActivityCourseDetailBinding((ScrollView) rootView, cardCapacity, cardReason,
          chipDetailPriority, progressDetail, rowDetailStatus, toolbar, tvDetailCampus,
          tvDetailCapacity, tvDetailCategory, tvDetailCode, tvDetailCredits, tvDetailDepartment,
          tvDetailLocation, tvDetailName, tvDetailRatingCount, tvDetailReason, tvDetailSchedule,
          tvDetailTeacher);
    }
    // id holds the lookup that failed, so the message reads e.g. "Missing required view with ID:
    // com.peldalia.qiangke:id/card_capacity".
    String missingId = rootView.getResources().getResourceName(id);
    // If both tv_detail_code and tv_detail_name are absent, id equals R.id.tv_detail_code because
    // code is tested first. Only that name appears, and the second gap shows up after the first is
    // resolved.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
