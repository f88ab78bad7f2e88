/*
 * Builds a holder for the views of the bottom_sheet_week_picker layout. inflate creates the tree
 * and passes its root to bind, which can also be called on an existing tree. bind requires two
 * child views and keeps them, with the LinearLayout root, in final fields. If either is absent,
 * bind throws a NullPointerException naming the missing id.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;

public final class BottomSheetWeekPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GridLayout gridWeekPicker;

  @NonNull
  public final TextView tvWeekPickerTitle;

  private BottomSheetWeekPickerBinding(@NonNull LinearLayout rootView,
      @NonNull GridLayout gridWeekPicker, @NonNull TextView tvWeekPickerTitle) {
    this.rootView = rootView;
    this.gridWeekPicker = gridWeekPicker;
    this.tvWeekPickerTitle = tvWeekPickerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetWeekPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetWeekPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. Attachment happens below, and only when asked.
    View root = inflater.inflate(R.layout.bottom_sheet_week_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetWeekPickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With just two lookups, an absent grid_week_picker breaks out at once with id set to it, and
    // tv_week_picker_title is never searched.
    missingId: {
      id = R.id.grid_week_picker;
      GridLayout gridWeekPicker = ViewBindings.findChildViewById(rootView, id);
      if (gridWeekPicker == null) {
        break missingId;
      }

      id = R.id.tv_week_picker_title;
      TextView tvWeekPickerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvWeekPickerTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new BottomSheetWeekPickerBinding((LinearLayout) rootView, gridWeekPicker,
          tvWeekPickerTitle);
    }
    // The resource name of the failing id goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
