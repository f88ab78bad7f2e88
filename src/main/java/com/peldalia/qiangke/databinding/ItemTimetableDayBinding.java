/*
 * Gives typed access to the item_timetable_day layout: two text views and a dot view under a
 * LinearLayout root. The inflate overloads inflate the layout and delegate to bind, which looks up
 * each child by id in a fixed order and throws on the first absent one, so every field of a
 * returned binding is set.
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

public final class ItemTimetableDayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dayDate;

  @NonNull
  public final View dayDot;

  @NonNull
  public final TextView dayLabel;

  /**
   * Only bind calls this, after all three lookups have returned non-null views.
   */
  private ItemTimetableDayBinding(@NonNull LinearLayout rootView, @NonNull TextView dayDate,
      @NonNull View dayDot, @NonNull TextView dayLabel) {
    this.rootView = rootView;
    this.dayDate = dayDate;
    this.dayDot = dayDot;
    this.dayLabel = dayLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTimetableDayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTimetableDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; adding to it happens below, and only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_timetable_day, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTimetableDayBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.day_date;
      TextView dayDate = ViewBindings.findChildViewById(rootView, id);
      if (dayDate == null) {
        break missingId;
      }

      id = R.id.day_dot;
      // dayDot is typed as a plain View, so any kind of view with this id satisfies the lookup.
      View dayDot = ViewBindings.findChildViewById(rootView, id);
      if (dayDot == null) {
        break missingId;
      }

      id = R.id.day_label;
      TextView dayLabel = ViewBindings.findChildViewById(rootView, id);
      if (dayLabel == null) {
        break missingId;
      }

      return new ItemTimetableDayBinding((LinearLayout) rootView, dayDate, dayDot, dayLabel);
    }
    // Reached only through a break, when id still holds the id of the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
