/*
 * Builds a holder for the views of the bottom_sheet_slot_courses layout. inflate creates the tree
 * and passes its root to bind, which can also take an already inflated tree. bind finds six
 * required child views by id and keeps them, with the NestedScrollView root, in final fields. If
 * any id cannot be found, bind throws a NullPointerException naming it, so a returned holder
 * always has every view.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.button.MaterialButton;

public final class BottomSheetSlotCoursesBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnCloseSlot;

  @NonNull
  public final LinearLayout emptySlotState;

  @NonNull
  public final RecyclerView rvSlotCourses;

  @NonNull
  public final TextView tvSlotCount;

  @NonNull
  public final TextView tvSlotTitle;

  @NonNull
  public final TextView tvSlotWeek;

  /**
   * The last three parameters are all TextView. Passing them out of order compiles, but would put
   * count, title and week text into the wrong fields.
   */
  private BottomSheetSlotCoursesBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnCloseSlot, @NonNull LinearLayout emptySlotState,
      @NonNull RecyclerView rvSlotCourses, @NonNull TextView tvSlotCount,
      @NonNull TextView tvSlotTitle, @NonNull TextView tvSlotWeek) {
    this.rootView = rootView;
    this.btnCloseSlot = btnCloseSlot;
    this.emptySlotState = emptySlotState;
    this.rvSlotCourses = rvSlotCourses;
    this.tvSlotCount = tvSlotCount;
    this.tvSlotTitle = tvSlotTitle;
    this.tvSlotWeek = tvSlotWeek;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetSlotCoursesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetSlotCoursesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for the root's layout params. Attaching is handled separately below,
    // so the root is added at most once.
    View root = inflater.inflate(R.layout.bottom_sheet_slot_courses, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetSlotCoursesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The order of lookups is fixed, and id always holds the current one. If tv_slot_title is
    // missing, four lookups pass, the fifth breaks out with id equal to R.id.tv_slot_title, and
    // tv_slot_week is not searched.
    missingId: {
      id = R.id.btn_close_slot;
      MaterialButton btnCloseSlot = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSlot == null) {
        break missingId;
      }

      id = R.id.empty_slot_state;
      LinearLayout emptySlotState = ViewBindings.findChildViewById(rootView, id);
      if (emptySlotState == null) {
        break missingId;
      }

      id = R.id.rv_slot_courses;
      RecyclerView rvSlotCourses = ViewBindings.findChildViewById(rootView, id);
      if (rvSlotCourses == null) {
        break missingId;
      }

      id = R.id.tv_slot_count;
      TextView tvSlotCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSlotCount == null) {
        break missingId;
      }

      id = R.id.tv_slot_title;
      TextView tvSlotTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSlotTitle == null) {
        break missingId;
      }

      id = R.id.tv_slot_week;
      TextView tvSlotWeek = ViewBindings.findChildViewById(rootView, id);
      if (tvSlotWeek == null) {
        break missingId;
      }

      // Only reached with all six views found. The cast throws ClassCastException if the root is
      // not a NestedScrollView.
      return new BottomSheetSlotCoursesBinding((NestedScrollView) rootView, btnCloseSlot,
          emptySlotState, rvSlotCourses, tvSlotCount, tvSlotTitle, tvSlotWeek);
    }
    // The full resource name of the missing id is used so the message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
