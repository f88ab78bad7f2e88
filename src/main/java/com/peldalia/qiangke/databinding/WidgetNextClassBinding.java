/*
 * Binds the widget_next_class layout, which has a FrameLayout root, a background image and four
 * text views. inflate builds the tree and calls bind. bind finds the five child views by ID, in
 * order, and stops at the first one missing with a NullPointerException that carries that ID's
 * resource name. The root is exposed twice: through getRoot and through the widgetRoot field,
 * which both hold the same object.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;

public final class WidgetNextClassBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivWidgetBg;

  @NonNull
  public final TextView tvWidgetCountdown;

  @NonNull
  public final TextView tvWidgetCourseMeta;

  @NonNull
  public final TextView tvWidgetCourseName;

  @NonNull
  public final TextView tvWidgetGreeting;

  /**
   * Not looked up among the children. bind fills it from the root view itself, so it is identical
   * to the object getRoot returns.
   */
  @NonNull
  public final FrameLayout widgetRoot;

  private WidgetNextClassBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivWidgetBg,
      @NonNull TextView tvWidgetCountdown, @NonNull TextView tvWidgetCourseMeta,
      @NonNull TextView tvWidgetCourseName, @NonNull TextView tvWidgetGreeting,
      @NonNull FrameLayout widgetRoot) {
    this.rootView = rootView;
    this.ivWidgetBg = ivWidgetBg;
    this.tvWidgetCountdown = tvWidgetCountdown;
    this.tvWidgetCourseMeta = tvWidgetCourseMeta;
    this.tvWidgetCourseName = tvWidgetCourseName;
    this.tvWidgetGreeting = tvWidgetGreeting;
    this.widgetRoot = widgetRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetNextClassBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to derive layout parameters from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetNextClassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching so the root gets fitting layout parameters. A true
    // attachToParent then adds it, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.widget_next_class, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetNextClassBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Only the five child views are checked. For example, if the first three are found but
    // tv_widget_course_name is not, id still holds that ID when the block is left, and
    // tv_widget_greeting is never looked up.
    missingId: {
      id = R.id.iv_widget_bg;
      ImageView ivWidgetBg = ViewBindings.findChildViewById(rootView, id);
      if (ivWidgetBg == null) {
        break missingId;
      }

      id = R.id.tv_widget_countdown;
      TextView tvWidgetCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvWidgetCountdown == null) {
        break missingId;
      }

      id = R.id.tv_widget_course_meta;
      TextView tvWidgetCourseMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvWidgetCourseMeta == null) {
        break missingId;
      }

      id = R.id.tv_widget_course_name;
      TextView tvWidgetCourseName = ViewBindings.findChildViewById(rootView, id);
      if (tvWidgetCourseName == null) {
        break missingId;
      }

      id = R.id.tv_widget_greeting;
      TextView tvWidgetGreeting = ViewBindings.findChildViewById(rootView, id);
      if (tvWidgetGreeting == null) {
        break missingId;
      }

      // The root takes the place of a lookup for widgetRoot, so this cast is the only check on it:
      // a root of another type throws ClassCastException.
      FrameLayout widgetRoot = (FrameLayout) rootView;

      return new WidgetNextClassBinding((FrameLayout) rootView, ivWidgetBg, tvWidgetCountdown,
          tvWidgetCourseMeta, tvWidgetCourseName, tvWidgetGreeting, widgetRoot);
    }
    // Reached only after a break, with id set to the first missing view. The ID is turned into its
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
