/*
 * Binds the course list layout, whose root is a LinearLayout, by finding seventeen child views
 * once and keeping them in final public fields: three image buttons, two material buttons, three
 * chip groups, a search field, a card, a list, an empty state layout and five text views. Callers
 * go through either inflate overload, which inflates the layout and hands the root to bind, or
 * call bind on a root they inflated themselves. bind searches for each id in a fixed sequence and
 * returns a new binding only when none are absent. On the first failure it stops and throws, so
 * there is never an instance with a missing view.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;

public final class FragmentCoursesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnCartBar;

  @NonNull
  public final ImageButton btnFilter;

  @NonNull
  public final MaterialButton btnSelectAll;

  @NonNull
  public final ImageButton btnTimetable;

  /**
   * Each of the three chip groups has its own id and field, so the category, open state and sort
   * rows can be handled separately.
   */
  @NonNull
  public final ChipGroup cgCategory;

  @NonNull
  public final ChipGroup cgOpenState;

  @NonNull
  public final ChipGroup cgSort;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final EditText etSearch;

  /**
   * Typed as MaterialCardView because that is the type the lookup for this id is assigned to in
   * bind.
   */
  @NonNull
  public final MaterialCardView layoutCartBar;

  @NonNull
  public final RecyclerView rvCourses;

  @NonNull
  public final TextView tvCartBarCount;

  @NonNull
  public final TextView tvCartBarCredits;

  @NonNull
  public final TextView tvEmptyText;

  @NonNull
  public final TextView tvPageTitle;

  @NonNull
  public final TextView tvResultCount;

  /**
   * Only bind calls this constructor, after every one of the seventeen lookups has returned a
   * view, which is what makes the NonNull markings on these parameters hold.
   */
  private FragmentCoursesBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnCartBar, @NonNull ImageButton btnFilter,
      @NonNull MaterialButton btnSelectAll, @NonNull ImageButton btnTimetable,
      @NonNull ChipGroup cgCategory, @NonNull ChipGroup cgOpenState, @NonNull ChipGroup cgSort,
      @NonNull LinearLayout emptyState, @NonNull EditText etSearch,
      @NonNull MaterialCardView layoutCartBar, @NonNull RecyclerView rvCourses,
      @NonNull TextView tvCartBarCount, @NonNull TextView tvCartBarCredits,
      @NonNull TextView tvEmptyText, @NonNull TextView tvPageTitle, @NonNull TextView tvResultCount) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCartBar = btnCartBar;
    this.btnFilter = btnFilter;
    this.btnSelectAll = btnSelectAll;
    this.btnTimetable = btnTimetable;
    this.cgCategory = cgCategory;
    this.cgOpenState = cgOpenState;
    this.cgSort = cgSort;
    this.emptyState = emptyState;
    this.etSearch = etSearch;
    this.layoutCartBar = layoutCartBar;
    this.rvCourses = rvCourses;
    this.tvCartBarCount = tvCartBarCount;
    this.tvCartBarCredits = tvCartBarCredits;
    this.tvEmptyText = tvEmptyText;
    this.tvPageTitle = tvPageTitle;
    this.tvResultCount = tvResultCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCoursesBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument overload with no parent and no attaching; the root then
    // has no layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCoursesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false on purpose. With true, the inflater would return the parent, and
    // bind would then search the parent and cast it to LinearLayout. Adding the view manually
    // afterwards keeps the layout's root as the view that is bound.
    View root = inflater.inflate(R.layout.fragment_courses, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it with
    // no check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCoursesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // findChildViewById searches the descendants of the root for the id and returns null when no
    // match exists; that null is what triggers each break. Because id is updated before every
    // lookup, the value left after a break is the one that failed. If both et_search and
    // rv_courses were absent, et_search would be reported because it is checked first.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_cart_bar;
      MaterialButton btnCartBar = ViewBindings.findChildViewById(rootView, id);
      if (btnCartBar == null) {
        break missingId;
      }

      id = R.id.btn_filter;
      ImageButton btnFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnFilter == null) {
        break missingId;
      }

      id = R.id.btn_select_all;
      MaterialButton btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.btn_timetable;
      ImageButton btnTimetable = ViewBindings.findChildViewById(rootView, id);
      if (btnTimetable == null) {
        break missingId;
      }

      id = R.id.cg_category;
      ChipGroup cgCategory = ViewBindings.findChildViewById(rootView, id);
      if (cgCategory == null) {
        break missingId;
      }

      id = R.id.cg_open_state;
      ChipGroup cgOpenState = ViewBindings.findChildViewById(rootView, id);
      if (cgOpenState == null) {
        break missingId;
      }

      id = R.id.cg_sort;
      ChipGroup cgSort = ViewBindings.findChildViewById(rootView, id);
      if (cgSort == null) {
        break missingId;
      }

      id = R.id.empty_state;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.layout_cart_bar;
      MaterialCardView layoutCartBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutCartBar == null) {
        break missingId;
      }

      id = R.id.rv_courses;
      RecyclerView rvCourses = ViewBindings.findChildViewById(rootView, id);
      if (rvCourses == null) {
        break missingId;
      }

      id = R.id.tv_cart_bar_count;
      TextView tvCartBarCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCartBarCount == null) {
        break missingId;
      }

      id = R.id.tv_cart_bar_credits;
      TextView tvCartBarCredits = ViewBindings.findChildViewById(rootView, id);
      if (tvCartBarCredits == null) {
        break missingId;
      }

      id = R.id.tv_empty_text;
      TextView tvEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyText == null) {
        break missingId;
      }

      id = R.id.tv_page_title;
      TextView tvPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPageTitle == null) {
        break missingId;
      }

      id = R.id.tv_result_count;
      TextView tvResultCount = ViewBindings.findChildViewById(rootView, id);
      if (tvResultCount == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, even when all seventeen
      // children were found.
      return new FragmentCoursesBinding((LinearLayout) rootView, btnBack, btnCartBar, btnFilter,
          btnSelectAll, btnTimetable, cgCategory, cgOpenState, cgSort, emptyState, etSearch,
          layoutCartBar, rvCourses, tvCartBarCount, tvCartBarCredits, tvEmptyText, tvPageTitle,
          tvResultCount);
    }
    // Every id here comes from R, so the name lookup resolves. It gives a message such as "Missing
    // required view with ID: com.peldalia.qiangke:id/rv_courses".
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException matches the non-null contract of bind: the method either returns a
    // fully filled binding or leaves by throwing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
