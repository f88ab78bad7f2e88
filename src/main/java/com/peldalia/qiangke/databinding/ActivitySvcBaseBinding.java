/*
 * Binds the views of the activity_svc_base layout, whose root is a CoordinatorLayout. inflate
 * creates the tree and passes its root to bind, which looks up seven required child views in
 * alphabetical order. bind returns a binding with all of them set, or throws a
 * NullPointerException naming the first id it could not find.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public final class ActivitySvcBaseBinding implements ViewBinding {
  /**
   * Returned by getRoot as the CoordinatorLayout that was passed to bind.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final LinearLayout layoutContent;

  @NonNull
  public final LinearLayout layoutError;

  @NonNull
  public final LinearLayout layoutLoading;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvLoadingText;

  /**
   * Private, so every instance comes from bind with all seven views found.
   */
  private ActivitySvcBaseBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnRetry, @NonNull LinearLayout layoutContent,
      @NonNull LinearLayout layoutError, @NonNull LinearLayout layoutLoading,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvError,
      @NonNull TextView tvLoadingText) {
    this.rootView = rootView;
    this.btnRetry = btnRetry;
    this.layoutContent = layoutContent;
    this.layoutError = layoutError;
    this.layoutLoading = layoutLoading;
    this.toolbar = toolbar;
    this.tvError = tvError;
    this.tvLoadingText = tvLoadingText;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySvcBaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySvcBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root rather than parent; parent only
    // supplies LayoutParams, and when attachToParent is true it must be non-null for the addView
    // below.
    View root = inflater.inflate(R.layout.activity_svc_base, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySvcBaseBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is updated before each search, so the break leaves with the failing id. For example, if
    // layoutError and tvError are both missing, the search stops at layoutError and later views
    // are never looked up.
    missingId: {
      id = R.id.btnRetry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.layoutContent;
      LinearLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
        break missingId;
      }

      id = R.id.layoutError;
      LinearLayout layoutError = ViewBindings.findChildViewById(rootView, id);
      if (layoutError == null) {
        break missingId;
      }

      id = R.id.layoutLoading;
      LinearLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoading == null) {
        break missingId;
      }

      // R.id.toolbar is also used by the other bindings, but each bind searches only below its own
      // root, so those layouts do not interfere.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvLoadingText;
      TextView tvLoadingText = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingText == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a CoordinatorLayout, even though every
      // child was found.
      return new ActivitySvcBaseBinding((CoordinatorLayout) rootView, btnRetry, layoutContent,
          layoutError, layoutLoading, toolbar, tvError, tvLoadingText);
    }
    // The message carries the full name, for example "com.peldalia.qiangke:id/btnRetry".
    String missingId = rootView.getResources().getResourceName(id);
    // Callers must catch NullPointerException to recover; there is no partially filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
