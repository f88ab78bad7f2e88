/*
 * Gives typed access to the views of the view_pay_success layout. The inflate methods build the
 * view tree and pass its root to bind, which looks up eight child views by ID and keeps them, with
 * the root, in final fields. A tree inflated elsewhere can be wrapped by calling bind directly,
 * and callers then use the public fields instead of repeated findViewById calls.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.peldalia.qiangke.ui.grab.FireworksView;
import com.google.android.material.button.MaterialButton;

public final class ViewPaySuccessBinding implements ViewBinding {
  /**
   * Root of the bound tree. bind casts the given view to FrameLayout, so a layout whose root has
   * another type fails there with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnSuccessDone;

  @NonNull
  public final FireworksView fxView;

  @NonNull
  public final LinearLayout llSTitle;

  @NonNull
  public final FrameLayout medal;

  @NonNull
  public final TextView tvSChip;

  @NonNull
  public final TextView tvSFooter;

  @NonNull
  public final TextView tvSSub;

  @NonNull
  public final TextView tvSTerm;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private ViewPaySuccessBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnSuccessDone, @NonNull FireworksView fxView,
      @NonNull LinearLayout llSTitle, @NonNull FrameLayout medal, @NonNull TextView tvSChip,
      @NonNull TextView tvSFooter, @NonNull TextView tvSSub, @NonNull TextView tvSTerm) {
    this.rootView = rootView;
    this.btnSuccessDone = btnSuccessDone;
    this.fxView = fxView;
    this.llSTitle = llSTitle;
    this.medal = medal;
    this.tvSChip = tvSChip;
    this.tvSFooter = tvSFooter;
    this.tvSSub = tvSSub;
    this.tvSTerm = tvSTerm;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPaySuccessBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters from XML are not resolved against any
    // container, and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPaySuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout parameters that suit
    // parent without adding the view. The next step adds it only on request, so a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.view_pay_success, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPaySuccessBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before its lookup and stops at the first miss, so after a break, id holds
    // the first view in this order that was not found.
    missingId: {
      id = R.id.btn_success_done;
      MaterialButton btnSuccessDone = ViewBindings.findChildViewById(rootView, id);
      if (btnSuccessDone == null) {
        break missingId;
      }

      id = R.id.fx_view;
      FireworksView fxView = ViewBindings.findChildViewById(rootView, id);
      if (fxView == null) {
        break missingId;
      }

      id = R.id.ll_s_title;
      LinearLayout llSTitle = ViewBindings.findChildViewById(rootView, id);
      if (llSTitle == null) {
        break missingId;
      }

      id = R.id.medal;
      FrameLayout medal = ViewBindings.findChildViewById(rootView, id);
      if (medal == null) {
        break missingId;
      }

      id = R.id.tv_s_chip;
      TextView tvSChip = ViewBindings.findChildViewById(rootView, id);
      if (tvSChip == null) {
        break missingId;
      }

      id = R.id.tv_s_footer;
      TextView tvSFooter = ViewBindings.findChildViewById(rootView, id);
      if (tvSFooter == null) {
        break missingId;
      }

      id = R.id.tv_s_sub;
      TextView tvSSub = ViewBindings.findChildViewById(rootView, id);
      if (tvSSub == null) {
        break missingId;
      }

      id = R.id.tv_s_term;
      TextView tvSTerm = ViewBindings.findChildViewById(rootView, id);
      if (tvSTerm == null) {
        break missingId;
      }

      return new ViewPaySuccessBinding((FrameLayout) rootView, btnSuccessDone, fxView, llSTitle,
          medal, tvSChip, tvSFooter, tvSSub, tvSTerm);
    }
    // Turns the numeric id into its full resource name for the message. For example, if
    // btn_success_done and fx_view are found but ll_s_title is not, the message names ll_s_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
