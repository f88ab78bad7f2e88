/*
 * Binds the views of the fragment_progress layout to typed, final fields. Both inflate methods
 * pass the inflated root to bind. bind finds each id in turn and throws with the name of the first
 * missing one, so a returned binding has every field non-null. The root must be a ScrollView,
 * which getRoot returns.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;

/**
 * Holds only view references; the private constructor leaves bind and the inflate methods as the
 * ways to get an instance.
 */
public final class FragmentProgressBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Each field comes from the id with the same words in snake_case, e.g. progressRing from
   * R.id.progress_ring, and is never null once bind returns.
   */
  @NonNull
  public final CircularProgressIndicator progressRing;

  @NonNull
  public final MaterialToolbar toolbarProgress;

  @NonNull
  public final TextView tvAcquiredCourses;

  @NonNull
  public final TextView tvAcquiredCredits;

  @NonNull
  public final TextView tvProgressFail;

  @NonNull
  public final TextView tvProgressPct;

  @NonNull
  public final TextView tvProgressPending;

  @NonNull
  public final TextView tvProgressSuccess;

  @NonNull
  public final TextView tvProgressTotal;

  /**
   * Stores its arguments unchecked; bind's argument order must match this parameter list, since
   * most parameters are TextViews and a swap would still compile.
   */
  private FragmentProgressBinding(@NonNull ScrollView rootView,
      @NonNull CircularProgressIndicator progressRing,
      @NonNull MaterialToolbar toolbarProgress, @NonNull TextView tvAcquiredCourses,
      @NonNull TextView tvAcquiredCredits, @NonNull TextView tvProgressFail,
      @NonNull TextView tvProgressPct, @NonNull TextView tvProgressPending,
      @NonNull TextView tvProgressSuccess, @NonNull TextView tvProgressTotal) {
    this.rootView = rootView;
    this.progressRing = progressRing;
    this.toolbarProgress = toolbarProgress;
    this.tvAcquiredCourses = tvAcquiredCourses;
    this.tvAcquiredCredits = tvAcquiredCredits;
    this.tvProgressFail = tvProgressFail;
    this.tvProgressPct = tvProgressPct;
    this.tvProgressPending = tvProgressPending;
    this.tvProgressSuccess = tvProgressSuccess;
    this.tvProgressTotal = tvProgressTotal;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; attaching through the inflater would return the
    // parent instead of the ScrollView that bind casts.
    View root = inflater.inflate(R.layout.fragment_progress, parent, false);
    // parent must be non-null whenever attachToParent is true, as addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProgressBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that the first missing view can be reported by name.
    int id;
    // A failed lookup breaks out with id still set to that lookup's id, skipping the return;
    // lookups run in the order written, so the first missing id is the one reported.
    missingId: {
      id = R.id.progress_ring;
      // A view of another class at this id throws ClassCastException at this assignment, not a
      // null result.
      CircularProgressIndicator progressRing = ViewBindings.findChildViewById(rootView, id);
      if (progressRing == null) {
        break missingId;
      }

      id = R.id.toolbar_progress;
      MaterialToolbar toolbarProgress = ViewBindings.findChildViewById(rootView, id);
      if (toolbarProgress == null) {
        break missingId;
      }

      id = R.id.tv_acquired_courses;
      TextView tvAcquiredCourses = ViewBindings.findChildViewById(rootView, id);
      if (tvAcquiredCourses == null) {
        break missingId;
      }

      id = R.id.tv_acquired_credits;
      TextView tvAcquiredCredits = ViewBindings.findChildViewById(rootView, id);
      if (tvAcquiredCredits == null) {
        break missingId;
      }

      id = R.id.tv_progress_fail;
      TextView tvProgressFail = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressFail == null) {
        break missingId;
      }

      id = R.id.tv_progress_pct;
      TextView tvProgressPct = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressPct == null) {
        break missingId;
      }

      id = R.id.tv_progress_pending;
      TextView tvProgressPending = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressPending == null) {
        break missingId;
      }

      id = R.id.tv_progress_success;
      TextView tvProgressSuccess = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressSuccess == null) {
        break missingId;
      }

      id = R.id.tv_progress_total;
      TextView tvProgressTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressTotal == null) {
        break missingId;
      }

      // The ScrollView cast is checked only here, after all lookups have passed.
      return new FragmentProgressBinding((ScrollView) rootView, progressRing, toolbarProgress,
          tvAcquiredCourses, tvAcquiredCredits, tvProgressFail, tvProgressPct, tvProgressPending,
          tvProgressSuccess, tvProgressTotal);
    }
    // Builds a message such as one ending in ":id/tv_progress_pct" from the failed id, so the
    // missing view can be found in the layout by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
