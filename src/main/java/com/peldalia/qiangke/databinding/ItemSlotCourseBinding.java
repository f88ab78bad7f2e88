/*
 * Gives typed access to the children of the item_slot_course layout, whose root is a LinearLayout.
 * Both inflate overloads inflate without attaching, optionally call addView, and then delegate to
 * bind. bind looks up eight ids in a fixed order, and a null result ends the search with a
 * NullPointerException naming that id. Only when all eight are found does the private constructor
 * build the binding.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.button.MaterialButton;

public final class ItemSlotCourseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout blockSlotSeats;

  @NonNull
  public final MaterialButton btnSlotAdd;

  /**
   * Declared as a plain View, so the lookup accepts a view of any type with this id.
   */
  @NonNull
  public final View seatBarFill;

  @NonNull
  public final LinearLayout seatBarTrack;

  @NonNull
  public final TextView tvSlotBadge;

  @NonNull
  public final TextView tvSlotCourseName;

  @NonNull
  public final TextView tvSlotMeta;

  @NonNull
  public final TextView tvSlotSeats;

  /**
   * Private, so bind is the only way to obtain an instance, and every argument it passes has been
   * checked for null.
   */
  private ItemSlotCourseBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout blockSlotSeats, @NonNull MaterialButton btnSlotAdd,
      @NonNull View seatBarFill, @NonNull LinearLayout seatBarTrack, @NonNull TextView tvSlotBadge,
      @NonNull TextView tvSlotCourseName, @NonNull TextView tvSlotMeta,
      @NonNull TextView tvSlotSeats) {
    this.rootView = rootView;
    this.blockSlotSeats = blockSlotSeats;
    this.btnSlotAdd = btnSlotAdd;
    this.seatBarFill = seatBarFill;
    this.seatBarTrack = seatBarTrack;
    this.tvSlotBadge = tvSlotBadge;
    this.tvSlotCourseName = tvSlotCourseName;
    this.tvSlotMeta = tvSlotMeta;
    this.tvSlotSeats = tvSlotSeats;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSlotCourseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSlotCourseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies only the root's layout parameters; when attachToParent is true, parent
    // must be non-null or addView throws.
    View root = inflater.inflate(R.layout.item_slot_course, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSlotCourseBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each step sets id before the lookup so that, if this or a later lookup returns null, the
      // break leaves id naming the first missing view.
      id = R.id.block_slot_seats;
      LinearLayout blockSlotSeats = ViewBindings.findChildViewById(rootView, id);
      if (blockSlotSeats == null) {
        break missingId;
      }

      id = R.id.btn_slot_add;
      MaterialButton btnSlotAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnSlotAdd == null) {
        break missingId;
      }

      id = R.id.seat_bar_fill;
      View seatBarFill = ViewBindings.findChildViewById(rootView, id);
      if (seatBarFill == null) {
        break missingId;
      }

      id = R.id.seat_bar_track;
      LinearLayout seatBarTrack = ViewBindings.findChildViewById(rootView, id);
      if (seatBarTrack == null) {
        break missingId;
      }

      id = R.id.tv_slot_badge;
      TextView tvSlotBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvSlotBadge == null) {
        break missingId;
      }

      id = R.id.tv_slot_course_name;
      TextView tvSlotCourseName = ViewBindings.findChildViewById(rootView, id);
      if (tvSlotCourseName == null) {
        break missingId;
      }

      id = R.id.tv_slot_meta;
      TextView tvSlotMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvSlotMeta == null) {
        break missingId;
      }

      id = R.id.tv_slot_seats;
      TextView tvSlotSeats = ViewBindings.findChildViewById(rootView, id);
      if (tvSlotSeats == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; throws ClassCastException if the root is
      // not a LinearLayout.
      return new ItemSlotCourseBinding((LinearLayout) rootView, blockSlotSeats, btnSlotAdd,
          seatBarFill, seatBarTrack, tvSlotBadge, tvSlotCourseName, tvSlotMeta, tvSlotSeats);
    }
    // Reports the failed id by its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
