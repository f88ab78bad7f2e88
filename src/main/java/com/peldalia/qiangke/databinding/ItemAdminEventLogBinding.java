/*
 * Binds one item_admin_event_log view, a LinearLayout root with a bar view and four text views,
 * all required. Instances come from inflate, which returns bind's result, or from calling bind on
 * an existing view. bind throws on the first missing id; otherwise it fills the final fields
 * through the private constructor.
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

public final class ItemAdminEventLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View logBar;

  @NonNull
  public final TextView tvLogDesc;

  @NonNull
  public final TextView tvLogTag;

  @NonNull
  public final TextView tvLogTime;

  @NonNull
  public final TextView tvLogTitle;

  private ItemAdminEventLogBinding(@NonNull LinearLayout rootView, @NonNull View logBar,
      @NonNull TextView tvLogDesc, @NonNull TextView tvLogTag, @NonNull TextView tvLogTime,
      @NonNull TextView tvLogTitle) {
    this.rootView = rootView;
    this.logBar = logBar;
    this.tvLogDesc = tvLogDesc;
    this.tvLogTag = tvLogTag;
    this.tvLogTime = tvLogTime;
    this.tvLogTitle = tvLogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAdminEventLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAdminEventLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_admin_event_log, parent, false);
    // With attachToParent true, parent must be non-null, since the root is added by hand after
    // inflation with attachment off.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAdminEventLogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      // Resource ids here are snake_case while fields are camelCase, so log_bar becomes logBar and
      // tv_log_desc becomes tvLogDesc; search the layout by the snake_case form. Checks run in
      // this order, and the first failure is the one reported.
      id = R.id.log_bar;
      View logBar = ViewBindings.findChildViewById(rootView, id);
      if (logBar == null) {
        break missingId;
      }

      id = R.id.tv_log_desc;
      TextView tvLogDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvLogDesc == null) {
        break missingId;
      }

      id = R.id.tv_log_tag;
      TextView tvLogTag = ViewBindings.findChildViewById(rootView, id);
      if (tvLogTag == null) {
        break missingId;
      }

      id = R.id.tv_log_time;
      TextView tvLogTime = ViewBindings.findChildViewById(rootView, id);
      if (tvLogTime == null) {
        break missingId;
      }

      id = R.id.tv_log_title;
      TextView tvLogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLogTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view's root is not a LinearLayout.
      return new ItemAdminEventLogBinding((LinearLayout) rootView, logBar, tvLogDesc, tvLogTag,
          tvLogTime, tvLogTitle);
    }
    // For instance, with tv_log_time absent, id still holds R.id.tv_log_time and the message ends
    // with id/tv_log_time.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
