/*
 * Holds typed references to the views of the dialog_announcement layout, so callers can reach them
 * without looking each one up. Callers either use an inflate method, which builds the view tree
 * and passes its root to bind, or call bind directly on a tree that already exists. bind searches
 * for every required child by id. It constructs the object only when all of them are found;
 * otherwise it throws, naming the first id that was absent. After construction every field is
 * final, so the same view instances are returned for the life of the object.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;

/**
 * Dialog 布局的 ViewBinding：由 R.layout.dialog_announcement 自动生成。
 * 持有 XML 中所有带 id 的 View 引用，省去每次写 findViewById 并自带类型安全。
 */
public final class DialogAnnouncementBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, which narrows the interface's View return type to
   * LinearLayout; bind fills it by casting the root it was given.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout boxNoSave;

  @NonNull
  public final LinearLayout boxSave;

  @NonNull
  public final LinearLayout listSave;

  @NonNull
  public final LinearLayout rowEyebrow;

  @NonNull
  public final ScrollView scrollBody;

  @NonNull
  public final TextView tvEyebrow;

  @NonNull
  public final TextView tvLead;

  @NonNull
  public final TextView tvLink;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvNoSaveBody;

  @NonNull
  public final TextView tvNoSaveTitle;

  @NonNull
  public final TextView tvSaveTitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances only come from bind, which has already checked that every argument was
   * found before this runs.
   */
  private DialogAnnouncementBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout boxNoSave, @NonNull LinearLayout boxSave,
      @NonNull LinearLayout listSave, @NonNull LinearLayout rowEyebrow,
      @NonNull ScrollView scrollBody, @NonNull TextView tvEyebrow, @NonNull TextView tvLead,
      @NonNull TextView tvLink, @NonNull TextView tvMeta, @NonNull TextView tvNoSaveBody,
      @NonNull TextView tvNoSaveTitle, @NonNull TextView tvSaveTitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.boxNoSave = boxNoSave;
    this.boxSave = boxSave;
    this.listSave = listSave;
    this.rowEyebrow = rowEyebrow;
    this.scrollBody = scrollBody;
    this.tvEyebrow = tvEyebrow;
    this.tvLead = tvLead;
    this.tvLink = tvLink;
    this.tvMeta = tvMeta;
    this.tvNoSaveBody = tvNoSaveBody;
    this.tvNoSaveTitle = tvNoSaveTitle;
    this.tvSaveTitle = tvSaveTitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAnnouncementBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container from which to build layout parameters, so
    // the root's layout attributes are not applied and the returned tree is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAnnouncementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false here, so it only uses parent to create matching layout
    // params; attaching is done by hand afterwards. When attachToParent is true, parent must be
    // non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_announcement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAnnouncementBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block stands in for nested ifs. Each lookup first stores its id in id, and any
    // null result breaks out, so after the block id still holds the id that failed. Lookups run in
    // field order: if both tvLead and tvMeta are absent, the error names tvLead.
    missingId: {
      id = R.id.boxNoSave;
      LinearLayout boxNoSave = ViewBindings.findChildViewById(rootView, id);
      if (boxNoSave == null) {
        break missingId;
      }

      id = R.id.boxSave;
      LinearLayout boxSave = ViewBindings.findChildViewById(rootView, id);
      if (boxSave == null) {
        break missingId;
      }

      id = R.id.listSave;
      LinearLayout listSave = ViewBindings.findChildViewById(rootView, id);
      if (listSave == null) {
        break missingId;
      }

      id = R.id.rowEyebrow;
      LinearLayout rowEyebrow = ViewBindings.findChildViewById(rootView, id);
      if (rowEyebrow == null) {
        break missingId;
      }

      id = R.id.scrollBody;
      ScrollView scrollBody = ViewBindings.findChildViewById(rootView, id);
      if (scrollBody == null) {
        break missingId;
      }

      id = R.id.tvEyebrow;
      TextView tvEyebrow = ViewBindings.findChildViewById(rootView, id);
      if (tvEyebrow == null) {
        break missingId;
      }

      id = R.id.tvLead;
      TextView tvLead = ViewBindings.findChildViewById(rootView, id);
      if (tvLead == null) {
        break missingId;
      }

      id = R.id.tvLink;
      TextView tvLink = ViewBindings.findChildViewById(rootView, id);
      if (tvLink == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tvNoSaveBody;
      TextView tvNoSaveBody = ViewBindings.findChildViewById(rootView, id);
      if (tvNoSaveBody == null) {
        break missingId;
      }

      id = R.id.tvNoSaveTitle;
      TextView tvNoSaveTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNoSaveTitle == null) {
        break missingId;
      }

      id = R.id.tvSaveTitle;
      TextView tvSaveTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSaveTitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded. The cast assumes the layout's root is a
      // LinearLayout and throws ClassCastException if it is not.
      return new DialogAnnouncementBinding((LinearLayout) rootView, boxNoSave, boxSave, listSave,
          rowEyebrow, scrollBody, tvEyebrow, tvLead, tvLink, tvMeta, tvNoSaveBody, tvNoSaveTitle,
          tvSaveTitle, tvTitle);
    }
    // getResourceName turns the numeric id into a name of the form package:id/entry, for example
    // one ending in id/tvLink when tvLink was not found, so the message points at a layout entry
    // rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
