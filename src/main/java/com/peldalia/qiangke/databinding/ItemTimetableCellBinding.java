/*
 * Wraps the item_timetable_cell layout, a FrameLayout holding three text views, in a binding whose
 * fields are resolved once by id. Both inflate overloads funnel into bind, which either returns a
 * binding with all three views present or throws, so callers never see a null field.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;

public final class ItemTimetableCellBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView cellMore;

  @NonNull
  public final TextView cellName;

  @NonNull
  public final TextView cellRoom;

  /**
   * Reached only from bind, once each child lookup has succeeded.
   */
  private ItemTimetableCellBinding(@NonNull FrameLayout rootView, @NonNull TextView cellMore,
      @NonNull TextView cellName, @NonNull TextView cellRoom) {
    this.rootView = rootView;
    this.cellMore = cellMore;
    this.cellName = cellName;
    this.cellRoom = cellRoom;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTimetableCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTimetableCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; with attachToParent true the root is added to parent
    // afterwards, and with false it stays detached, though it still gets layout params from parent
    // when one is given.
    View root = inflater.inflate(R.layout.item_timetable_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTimetableCellBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // cell_more is checked first, then cell_name, then cell_room; the first one absent is the
      // one reported.
      id = R.id.cell_more;
      TextView cellMore = ViewBindings.findChildViewById(rootView, id);
      if (cellMore == null) {
        break missingId;
      }

      id = R.id.cell_name;
      TextView cellName = ViewBindings.findChildViewById(rootView, id);
      if (cellName == null) {
        break missingId;
      }

      id = R.id.cell_room;
      TextView cellRoom = ViewBindings.findChildViewById(rootView, id);
      if (cellRoom == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout root is not a FrameLayout.
      return new ItemTimetableCellBinding((FrameLayout) rootView, cellMore, cellName, cellRoom);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
