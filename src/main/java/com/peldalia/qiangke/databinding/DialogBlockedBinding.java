/*
 * Holds typed references to the views of the dialog_blocked layout: a button, an image, text views
 * and a row container. The inflate methods create the tree and hand its root to bind; bind can
 * also be called on an existing tree. bind searches for each required child in a fixed order. It
 * builds the object only after all nine are found, and otherwise throws with the name of the first
 * id it could not find.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.button.MaterialButton;

/**
 * Dialog 布局的 ViewBinding：由 R.layout.dialog_blocked 自动生成。
 * 持有 XML 中所有带 id 的 View 引用，省去每次写 findViewById 并自带类型安全。
 */
public final class DialogBlockedBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a LinearLayout; bind casts the supplied root to this type when
   * constructing.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final TextView chipModule;

  @NonNull
  public final TextView chipStatus;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final LinearLayout rowChips;

  @NonNull
  public final TextView tvEyebrow;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only bind calls this, after every lookup returned non-null, which is what makes the NonNull
   * annotations on the fields hold.
   */
  private DialogBlockedBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnConfirm,
      @NonNull TextView chipModule, @NonNull TextView chipStatus, @NonNull ImageView ivIcon,
      @NonNull LinearLayout rowChips, @NonNull TextView tvEyebrow, @NonNull TextView tvHint,
      @NonNull TextView tvMessage, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.chipModule = chipModule;
    this.chipStatus = chipStatus;
    this.ivIcon = ivIcon;
    this.rowChips = rowChips;
    this.tvEyebrow = tvEyebrow;
    this.tvHint = tvHint;
    this.tvMessage = tvMessage;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBlockedBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's layout attributes are not resolved against any container
    // and the tree is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBlockedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed to the inflater so that parent only supplies layout params;
    // attachToParent then decides whether addView is called, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_blocked, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBlockedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Before each lookup, id is set to the id being sought, so a break leaves id on the view that
    // was not found. For example, if ivIcon is absent, the three earlier lookups succeed, id stays
    // at R.id.ivIcon, and the later ones never run.
    missingId: {
      id = R.id.btnConfirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.chipModule;
      TextView chipModule = ViewBindings.findChildViewById(rootView, id);
      if (chipModule == null) {
        break missingId;
      }

      id = R.id.chipStatus;
      TextView chipStatus = ViewBindings.findChildViewById(rootView, id);
      if (chipStatus == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.rowChips;
      LinearLayout rowChips = ViewBindings.findChildViewById(rootView, id);
      if (rowChips == null) {
        break missingId;
      }

      id = R.id.tvEyebrow;
      TextView tvEyebrow = ViewBindings.findChildViewById(rootView, id);
      if (tvEyebrow == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all nine views were found. The cast throws ClassCastException if the
      // layout's root is not a LinearLayout.
      return new DialogBlockedBinding((LinearLayout) rootView, btnConfirm, chipModule, chipStatus,
          ivIcon, rowChips, tvEyebrow, tvHint, tvMessage, tvTitle);
    }
    // Converts the failing id into its readable resource name, of the form package:id/entry, so
    // the NullPointerException message names the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
