/*
 * Holds typed references to the views of the dialog_update_confirm layout. The view found under
 * the actionBar id is wrapped in a nested ViewUpdateActionsBinding. The inflate methods create the
 * tree and forward its root to bind, which can also be called on an existing tree. bind resolves
 * the nested part first, then six more views in field order. It constructs the object only when
 * every lookup succeeds, and otherwise throws naming the first id not found.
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
 * Dialog 布局的 ViewBinding：由 R.layout.dialog_update_confirm 自动生成。
 * 持有 XML 中所有带 id 的 View 引用，省去每次写 findViewById 并自带类型安全。
 */
public final class DialogUpdateConfirmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A binding, not a View, so the controls inside the action area are reached through actionBar's
   * own fields.
   */
  @NonNull
  public final ViewUpdateActionsBinding actionBar;

  @NonNull
  public final LinearLayout boxChangelog;

  @NonNull
  public final TextView tvChangelog;

  @NonNull
  public final TextView tvCurrent;

  @NonNull
  public final TextView tvEyebrow;

  @NonNull
  public final TextView tvForce;

  @NonNull
  public final TextView tvNote;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private; bind invokes it only after every lookup succeeded, which keeps all the final fields
   * non-null.
   */
  private DialogUpdateConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull ViewUpdateActionsBinding actionBar, @NonNull LinearLayout boxChangelog,
      @NonNull TextView tvChangelog, @NonNull TextView tvCurrent, @NonNull TextView tvEyebrow,
      @NonNull TextView tvForce, @NonNull TextView tvNote, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.boxChangelog = boxChangelog;
    this.tvChangelog = tvChangelog;
    this.tvCurrent = tvCurrent;
    this.tvEyebrow = tvEyebrow;
    this.tvForce = tvForce;
    this.tvNote = tvNote;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not turned into params and the tree is
    // returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed so that parent only supplies layout params; attachToParent then
    // decides on addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_update_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateConfirmBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id in id first, so breaking out leaves id on the failing entry. For
    // example, if tvForce is absent, boxChangelog, tvChangelog, tvCurrent and tvEyebrow have
    // already been found, and tvNote and tvTitle are never searched.
    missingId: {
      id = R.id.actionBar;
      View actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }
      // Only reached once the actionBar view exists; ViewUpdateActionsBinding.bind receives that
      // view, and its result is what gets stored.
      ViewUpdateActionsBinding binding_actionBar = ViewUpdateActionsBinding.bind(actionBar);

      id = R.id.boxChangelog;
      LinearLayout boxChangelog = ViewBindings.findChildViewById(rootView, id);
      if (boxChangelog == null) {
        break missingId;
      }

      id = R.id.tvChangelog;
      TextView tvChangelog = ViewBindings.findChildViewById(rootView, id);
      if (tvChangelog == null) {
        break missingId;
      }

      id = R.id.tvCurrent;
      TextView tvCurrent = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrent == null) {
        break missingId;
      }

      id = R.id.tvEyebrow;
      TextView tvEyebrow = ViewBindings.findChildViewById(rootView, id);
      if (tvEyebrow == null) {
        break missingId;
      }

      id = R.id.tvForce;
      TextView tvForce = ViewBindings.findChildViewById(rootView, id);
      if (tvForce == null) {
        break missingId;
      }

      id = R.id.tvNote;
      TextView tvNote = ViewBindings.findChildViewById(rootView, id);
      if (tvNote == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root and throws ClassCastException if the layout's root
      // is of another type.
      return new DialogUpdateConfirmBinding((LinearLayout) rootView, binding_actionBar, boxChangelog,
          tvChangelog, tvCurrent, tvEyebrow, tvForce, tvNote, tvTitle);
    }
    // getResourceName maps the failing id to a package:id/entry string, so the exception message
    // names the layout entry instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
