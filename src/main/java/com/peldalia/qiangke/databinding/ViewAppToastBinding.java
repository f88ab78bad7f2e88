/*
 * Binds the view_app_toast layout, an icon, a title and a subtitle under a LinearLayout root, to
 * typed fields. Both inflate overloads end in bind, which looks up the three children by id and
 * throws on the first one absent. The root is stored twice, privately as rootView and publicly as
 * toastRoot, so both refer to one view.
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

public final class ViewAppToastBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView toastIcon;

  /**
   * Same instance as rootView; bind casts the root rather than searching for a child.
   */
  @NonNull
  public final LinearLayout toastRoot;

  @NonNull
  public final TextView toastSubtitle;

  @NonNull
  public final TextView toastTitle;

  private ViewAppToastBinding(@NonNull LinearLayout rootView, @NonNull ImageView toastIcon,
      @NonNull LinearLayout toastRoot, @NonNull TextView toastSubtitle,
      @NonNull TextView toastTitle) {
    this.rootView = rootView;
    this.toastIcon = toastIcon;
    this.toastRoot = toastRoot;
    this.toastSubtitle = toastSubtitle;
    this.toastTitle = toastTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAppToastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAppToastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the explicit addView below does so only when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.view_app_toast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAppToastBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Order is icon, subtitle, title; with subtitle and title both absent, the message names
      // toastSubtitle.
      id = R.id.toastIcon;
      ImageView toastIcon = ViewBindings.findChildViewById(rootView, id);
      if (toastIcon == null) {
        break missingId;
      }

      // toastRoot is the root itself, not a child, so it needs no lookup and can never be reported
      // missing.
      LinearLayout toastRoot = (LinearLayout) rootView;

      id = R.id.toastSubtitle;
      TextView toastSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (toastSubtitle == null) {
        break missingId;
      }

      id = R.id.toastTitle;
      TextView toastTitle = ViewBindings.findChildViewById(rootView, id);
      if (toastTitle == null) {
        break missingId;
      }

      return new ViewAppToastBinding((LinearLayout) rootView, toastIcon, toastRoot, toastSubtitle,
          toastTitle);
    }
    // getResourceName maps the id left by the failing lookup to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
