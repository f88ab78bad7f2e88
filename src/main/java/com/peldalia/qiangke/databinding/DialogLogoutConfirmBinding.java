/*
 * Holds typed references to the views of the dialog_logout_confirm layout. One child, found under
 * the actionBar id, is wrapped in its own ViewLogoutActionsBinding instead of being kept as a
 * plain view. The inflate methods build the tree and pass its root to bind. bind finds the nested
 * part first, then the remaining five views, and constructs the object only if none is absent;
 * otherwise it throws with the name of the missing id.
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

/**
 * Dialog 布局的 ViewBinding：由 R.layout.dialog_logout_confirm 自动生成。
 * 持有 XML 中所有带 id 的 View 引用，省去每次写 findViewById 并自带类型安全。
 */
public final class DialogLogoutConfirmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds a binding object rather than a View, so the action views are reached as actionBar's own
   * fields.
   */
  @NonNull
  public final ViewLogoutActionsBinding actionBar;

  @NonNull
  public final LinearLayout boxAccount;

  @NonNull
  public final TextView tvAccount;

  @NonNull
  public final TextView tvBody;

  @NonNull
  public final TextView tvEyebrow;

  @NonNull
  public final TextView tvTitle;

  /**
   * Called only from bind after the nested binding was built and all lookups succeeded.
   */
  private DialogLogoutConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull ViewLogoutActionsBinding actionBar, @NonNull LinearLayout boxAccount,
      @NonNull TextView tvAccount, @NonNull TextView tvBody, @NonNull TextView tvEyebrow,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.boxAccount = boxAccount;
    this.tvAccount = tvAccount;
    this.tvBody = tvBody;
    this.tvEyebrow = tvEyebrow;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLogoutConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent, so the tree is detached and its root's layout attributes get no
    // parent-based params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLogoutConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never left to the inflater; addView runs only when attachToParent is true, and
    // then parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_logout_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLogoutConfirmBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before every lookup, so a break out of the labelled block leaves it on the first
    // id not found, and the message names that entry.
    missingId: {
      id = R.id.actionBar;
      View actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }
      // Runs only after actionBar was found. The found view is handed to
      // ViewLogoutActionsBinding.bind, and the resulting binding is stored in place of the raw
      // view.
      ViewLogoutActionsBinding binding_actionBar = ViewLogoutActionsBinding.bind(actionBar);

      id = R.id.boxAccount;
      LinearLayout boxAccount = ViewBindings.findChildViewById(rootView, id);
      if (boxAccount == null) {
        break missingId;
      }

      id = R.id.tvAccount;
      TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tvBody;
      TextView tvBody = ViewBindings.findChildViewById(rootView, id);
      if (tvBody == null) {
        break missingId;
      }

      id = R.id.tvEyebrow;
      TextView tvEyebrow = ViewBindings.findChildViewById(rootView, id);
      if (tvEyebrow == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new DialogLogoutConfirmBinding((LinearLayout) rootView, binding_actionBar, boxAccount,
          tvAccount, tvBody, tvEyebrow, tvTitle);
    }
    // Turns the failing numeric id into a package:id/entry name, so a layout lacking tvAccount
    // yields a message ending in id/tvAccount.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
