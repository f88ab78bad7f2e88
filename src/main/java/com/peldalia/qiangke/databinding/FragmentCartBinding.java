/*
 * Wraps the inflated cart layout, whose root is a LinearLayout, and holds typed references to ten
 * of its child views so callers reach the buttons, progress bar, list, toolbar and text views
 * without repeated id lookups. Both inflate methods end in bind, and a caller that already has an
 * inflated root can call bind directly. bind looks up each child by id in a fixed order and builds
 * the object only when all ten are found; otherwise it throws and names the first missing id.
 * Fields are final and set once in the private constructor, so a binding always points at the
 * views found when bind ran.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class FragmentCartBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClearCart;

  @NonNull
  public final MaterialButton btnGrab;

  @NonNull
  public final MaterialButton btnPrecheck;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final LinearLayout emptyCartState;

  @NonNull
  public final LinearProgressIndicator progressGrab;

  @NonNull
  public final RecyclerView rvCart;

  @NonNull
  public final MaterialToolbar toolbarCart;

  @NonNull
  public final TextView tvCartSummary;

  @NonNull
  public final TextView tvStats;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null
   * before calling here.
   */
  private FragmentCartBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnClearCart,
      @NonNull MaterialButton btnGrab, @NonNull MaterialButton btnPrecheck,
      @NonNull MaterialButton btnRetry, @NonNull LinearLayout emptyCartState,
      @NonNull LinearProgressIndicator progressGrab, @NonNull RecyclerView rvCart,
      @NonNull MaterialToolbar toolbarCart, @NonNull TextView tvCartSummary,
      @NonNull TextView tvStats) {
    this.rootView = rootView;
    this.btnClearCart = btnClearCart;
    this.btnGrab = btnGrab;
    this.btnPrecheck = btnPrecheck;
    this.btnRetry = btnRetry;
    this.emptyCartState = emptyCartState;
    this.progressGrab = progressGrab;
    this.rvCart = rvCart;
    this.toolbarCart = toolbarCart;
    this.tvCartSummary = tvCartSummary;
    this.tvStats = tvStats;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; the parent only supplies layout params. When
    // attaching is wanted, the view is added by hand below, so the root used for binding is the
    // layout's own root and not the parent that an attaching inflate would return.
    View root = inflater.inflate(R.layout.fragment_cart, parent, false);
    // Setting attachToParent to true requires a non-null parent, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCartBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each step sets id before its lookup, so on any break id still holds the id that failed. With
    // two views missing, the one earlier in this order is the one reported.
    missingId: {
      id = R.id.btn_clear_cart;
      MaterialButton btnClearCart = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCart == null) {
        break missingId;
      }

      id = R.id.btn_grab;
      MaterialButton btnGrab = ViewBindings.findChildViewById(rootView, id);
      if (btnGrab == null) {
        break missingId;
      }

      id = R.id.btn_precheck;
      MaterialButton btnPrecheck = ViewBindings.findChildViewById(rootView, id);
      if (btnPrecheck == null) {
        break missingId;
      }

      id = R.id.btn_retry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.empty_cart_state;
      LinearLayout emptyCartState = ViewBindings.findChildViewById(rootView, id);
      if (emptyCartState == null) {
        break missingId;
      }

      id = R.id.progress_grab;
      LinearProgressIndicator progressGrab = ViewBindings.findChildViewById(rootView, id);
      if (progressGrab == null) {
        break missingId;
      }

      id = R.id.rv_cart;
      RecyclerView rvCart = ViewBindings.findChildViewById(rootView, id);
      if (rvCart == null) {
        break missingId;
      }

      id = R.id.toolbar_cart;
      MaterialToolbar toolbarCart = ViewBindings.findChildViewById(rootView, id);
      if (toolbarCart == null) {
        break missingId;
      }

      id = R.id.tv_cart_summary;
      TextView tvCartSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvCartSummary == null) {
        break missingId;
      }

      id = R.id.tv_stats;
      TextView tvStats = ViewBindings.findChildViewById(rootView, id);
      if (tvStats == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here, even after every child lookup succeeded.
      return new FragmentCartBinding((LinearLayout) rootView, btnClearCart, btnGrab, btnPrecheck,
          btnRetry, emptyCartState, progressGrab, rvCart, toolbarCart, tvCartSummary, tvStats);
    }
    // Every id comes from R, so the name always resolves. The message reads "Missing required view
    // with ID: com.peldalia.qiangke:id/btn_grab" when btn_grab is the first one absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller of bind never receives a binding with some
    // fields left unset.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
