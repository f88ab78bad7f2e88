/*
 * Binds the item_timetable_period layout, a LinearLayout with a label and a time text view, to
 * final fields. Callers inflate through either overload or bind an existing root. Both paths
 * resolve the two children once and throw a NullPointerException naming the first missing id
 * instead of returning a partial binding.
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

public final class ItemTimetablePeriodBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView periodLabel;

  @NonNull
  public final TextView periodTime;

  /**
   * Private so that a binding is only built by bind with both views already found.
   */
  private ItemTimetablePeriodBinding(@NonNull LinearLayout rootView,
      @NonNull TextView periodLabel, @NonNull TextView periodTime) {
    this.rootView = rootView;
    this.periodLabel = periodLabel;
    this.periodTime = periodTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTimetablePeriodBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached root with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTimetablePeriodBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_timetable_period, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTimetablePeriodBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // period_label is checked before period_time, so if both are missing the message names
      // period_label.
      id = R.id.period_label;
      TextView periodLabel = ViewBindings.findChildViewById(rootView, id);
      if (periodLabel == null) {
        break missingId;
      }

      id = R.id.period_time;
      TextView periodTime = ViewBindings.findChildViewById(rootView, id);
      if (periodTime == null) {
        break missingId;
      }

      // A root that is not a LinearLayout makes this cast throw ClassCastException.
      return new ItemTimetablePeriodBinding((LinearLayout) rootView, periodLabel, periodTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
