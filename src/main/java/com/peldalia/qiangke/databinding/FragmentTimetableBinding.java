/*
 * Connects six child views of the fragment_timetable layout, under a LinearLayout root, to typed
 * fields. The inflate overloads inflate that layout and pass its root to bind. bind resolves every
 * id before calling the private constructor, so each field of a built instance is non-null. If a
 * view cannot be found, bind throws an exception naming the first id it failed to find.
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

public final class FragmentTimetableBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnJumpToday;

  @NonNull
  public final TextView btnWeekNext;

  @NonNull
  public final TextView btnWeekPrev;

  @NonNull
  public final TextView chipWeekend;

  @NonNull
  public final LinearLayout gridTimetable;

  @NonNull
  public final TextView tvTimetableWeek;

  private FragmentTimetableBinding(@NonNull LinearLayout rootView, @NonNull TextView btnJumpToday,
      @NonNull TextView btnWeekNext, @NonNull TextView btnWeekPrev, @NonNull TextView chipWeekend,
      @NonNull LinearLayout gridTimetable, @NonNull TextView tvTimetableWeek) {
    this.rootView = rootView;
    this.btnJumpToday = btnJumpToday;
    this.btnWeekNext = btnWeekNext;
    this.btnWeekPrev = btnWeekPrev;
    this.chipWeekend = chipWeekend;
    this.gridTimetable = gridTimetable;
    this.tvTimetableWeek = tvTimetableWeek;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTimetableBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root has no container layout params and is left unattached
    // for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTimetableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed to false so the inflater returns the layout's own root for bind.
    // parent only supplies layout params, and when attachToParent is true it must be non-null.
    View root = inflater.inflate(R.layout.fragment_timetable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTimetableBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The six lookups run in order, and the first null breaks out with id still holding that
    // view's id, so the views after it are never searched.
    missingId: {
      id = R.id.btn_jump_today;
      TextView btnJumpToday = ViewBindings.findChildViewById(rootView, id);
      if (btnJumpToday == null) {
        break missingId;
      }

      id = R.id.btn_week_next;
      TextView btnWeekNext = ViewBindings.findChildViewById(rootView, id);
      if (btnWeekNext == null) {
        break missingId;
      }

      id = R.id.btn_week_prev;
      TextView btnWeekPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnWeekPrev == null) {
        break missingId;
      }

      id = R.id.chip_weekend;
      TextView chipWeekend = ViewBindings.findChildViewById(rootView, id);
      if (chipWeekend == null) {
        break missingId;
      }

      id = R.id.grid_timetable;
      LinearLayout gridTimetable = ViewBindings.findChildViewById(rootView, id);
      if (gridTimetable == null) {
        break missingId;
      }

      id = R.id.tv_timetable_week;
      TextView tvTimetableWeek = ViewBindings.findChildViewById(rootView, id);
      if (tvTimetableWeek == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout; any other root type
      // throws ClassCastException.
      return new FragmentTimetableBinding((LinearLayout) rootView, btnJumpToday, btnWeekNext,
          btnWeekPrev, chipWeekend, gridTimetable, tvTimetableWeek);
    }
    // getResourceName expands the id to package:type/name, so a missing grid_timetable produces a
    // message ending in id/grid_timetable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
