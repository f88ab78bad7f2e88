/*
 * Binds the view_pay_waiting layout, which has a FrameLayout root and ten required child views:
 * text views, a LinearLayout card and four image views. Either inflate overload inflates the
 * layout and hands the root to bind. bind resolves each child by ID in a fixed order and either
 * returns a fully filled binding or throws on the first missing one. Every field is final and set
 * once in the private constructor, so a binding never holds a null view.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;

public final class ViewPayWaitingBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the same object given to bind, cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnHelpBack;

  @NonNull
  public final TextView btnHelpQq;

  @NonNull
  public final LinearLayout cardWaitHelp;

  @NonNull
  public final ImageView ivWaitRing;

  @NonNull
  public final ImageView ivWaitStep1;

  @NonNull
  public final ImageView ivWaitStep2;

  @NonNull
  public final ImageView ivWaitStep3;

  @NonNull
  public final TextView tvHelpOrder;

  @NonNull
  public final TextView tvWaitAmountMeta;

  @NonNull
  public final TextView tvWaitTitle;

  /**
   * Reached only through bind, which checks each argument for null before calling.
   */
  private ViewPayWaitingBinding(@NonNull FrameLayout rootView, @NonNull TextView btnHelpBack,
      @NonNull TextView btnHelpQq, @NonNull LinearLayout cardWaitHelp,
      @NonNull ImageView ivWaitRing, @NonNull ImageView ivWaitStep1, @NonNull ImageView ivWaitStep2,
      @NonNull ImageView ivWaitStep3, @NonNull TextView tvHelpOrder,
      @NonNull TextView tvWaitAmountMeta, @NonNull TextView tvWaitTitle) {
    this.rootView = rootView;
    this.btnHelpBack = btnHelpBack;
    this.btnHelpQq = btnHelpQq;
    this.cardWaitHelp = cardWaitHelp;
    this.ivWaitRing = ivWaitRing;
    this.ivWaitStep1 = ivWaitStep1;
    this.ivWaitStep2 = ivWaitStep2;
    this.ivWaitStep3 = ivWaitStep3;
    this.tvHelpOrder = tvHelpOrder;
    this.tvWaitAmountMeta = tvWaitAmountMeta;
    this.tvWaitTitle = tvWaitTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPayWaitingBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached inflate: no parent supplies layout parameters, and nothing is added
    // to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPayWaitingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching so the root gets layout parameters that match
    // parent. It is then added by hand only if attachToParent is true, and in that case a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.view_pay_waiting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPayWaitingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before every lookup, so when the block is left early, id still holds the ID
    // that returned null. Lookups after that one are skipped.
    missingId: {
      id = R.id.btn_help_back;
      TextView btnHelpBack = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpBack == null) {
        break missingId;
      }

      id = R.id.btn_help_qq;
      TextView btnHelpQq = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpQq == null) {
        break missingId;
      }

      id = R.id.card_wait_help;
      LinearLayout cardWaitHelp = ViewBindings.findChildViewById(rootView, id);
      if (cardWaitHelp == null) {
        break missingId;
      }

      id = R.id.iv_wait_ring;
      ImageView ivWaitRing = ViewBindings.findChildViewById(rootView, id);
      if (ivWaitRing == null) {
        break missingId;
      }

      // The three step images are checked in order, 1 to 3. If only iv_wait_step2 is absent, the
      // lookup of iv_wait_step3 is never reached.
      id = R.id.iv_wait_step1;
      ImageView ivWaitStep1 = ViewBindings.findChildViewById(rootView, id);
      if (ivWaitStep1 == null) {
        break missingId;
      }

      id = R.id.iv_wait_step2;
      ImageView ivWaitStep2 = ViewBindings.findChildViewById(rootView, id);
      if (ivWaitStep2 == null) {
        break missingId;
      }

      id = R.id.iv_wait_step3;
      ImageView ivWaitStep3 = ViewBindings.findChildViewById(rootView, id);
      if (ivWaitStep3 == null) {
        break missingId;
      }

      id = R.id.tv_help_order;
      TextView tvHelpOrder = ViewBindings.findChildViewById(rootView, id);
      if (tvHelpOrder == null) {
        break missingId;
      }

      id = R.id.tv_wait_amount_meta;
      TextView tvWaitAmountMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvWaitAmountMeta == null) {
        break missingId;
      }

      id = R.id.tv_wait_title;
      TextView tvWaitTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvWaitTitle == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeed. The cast fails with a ClassCastException if the
      // root is not a FrameLayout.
      return new ViewPayWaitingBinding((FrameLayout) rootView, btnHelpBack, btnHelpQq,
          cardWaitHelp, ivWaitRing, ivWaitStep1, ivWaitStep2, ivWaitStep3, tvHelpOrder,
          tvWaitAmountMeta, tvWaitTitle);
    }
    // Builds the error from the full resource name of the missing ID, so the exception shows a
    // readable name rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
