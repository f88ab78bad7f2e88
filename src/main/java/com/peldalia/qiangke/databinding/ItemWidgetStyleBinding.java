/*
 * Holds typed references into the item_widget_style layout: a thumbnail image view and a name text
 * view under a LinearLayout. Each inflate overload inflates the layout and passes the root to
 * bind, which resolves both children by id and throws if either is absent, so a returned binding
 * is always complete.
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

public final class ItemWidgetStyleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivStyleThumb;

  @NonNull
  public final TextView tvStyleName;

  /**
   * Only bind constructs this, once both lookups have succeeded.
   */
  private ItemWidgetStyleBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivStyleThumb,
      @NonNull TextView tvStyleName) {
    this.rootView = rootView;
    this.ivStyleThumb = ivStyleThumb;
    this.tvStyleName = tvStyleName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWidgetStyleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWidgetStyleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root; it is added to parent below only when attachToParent
    // is true, and otherwise returned detached.
    View root = inflater.inflate(R.layout.item_widget_style, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWidgetStyleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The image view is looked up first, so its id is the one reported when both children are
      // missing.
      id = R.id.iv_style_thumb;
      ImageView ivStyleThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivStyleThumb == null) {
        break missingId;
      }

      id = R.id.tv_style_name;
      TextView tvStyleName = ViewBindings.findChildViewById(rootView, id);
      if (tvStyleName == null) {
        break missingId;
      }

      return new ItemWidgetStyleBinding((LinearLayout) rootView, ivStyleThumb, tvStyleName);
    }
    // id holds the last id assigned before the break, which is the id whose lookup came back null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
