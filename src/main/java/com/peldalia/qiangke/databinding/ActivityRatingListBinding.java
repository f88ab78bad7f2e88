/*
 * Binds the views of the activity_rating_list layout to typed fields. inflate builds the view tree
 * from that layout and passes its root to bind, which looks up eleven required child views by id.
 * bind either returns a binding with every field set or throws a NullPointerException that names
 * the first missing id. Because the constructor is private and bind is its only caller, no field
 * of a constructed binding is null. Callers use getRoot as the content view and the public fields
 * to reach child views.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public final class ActivityRatingListBinding implements ViewBinding {
  /**
   * Holds the same view that was passed to bind, typed as the layout's root class, and getRoot
   * hands it back.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnWrite;

  @NonNull
  public final RatingBar ratingBarSummary;

  @NonNull
  public final LinearLayout ratingHeader;

  @NonNull
  public final RecyclerView recyclerReviews;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvRatingCount;

  @NonNull
  public final TextView tvRatingDims;

  @NonNull
  public final TextView tvRatingScore;

  @NonNull
  public final TextView tvRatingTags;

  @NonNull
  public final TextView tvRatingTitle;

  /**
   * Private, so bind is the only way to build an instance, and bind passes a found view for every
   * parameter; the argument order here must match the call at the end of bind.
   */
  private ActivityRatingListBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnWrite, @NonNull RatingBar ratingBarSummary,
      @NonNull LinearLayout ratingHeader, @NonNull RecyclerView recyclerReviews,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvEmpty, @NonNull TextView tvRatingCount,
      @NonNull TextView tvRatingDims, @NonNull TextView tvRatingScore,
      @NonNull TextView tvRatingTags, @NonNull TextView tvRatingTitle) {
    this.rootView = rootView;
    this.btnWrite = btnWrite;
    this.ratingBarSummary = ratingBarSummary;
    this.ratingHeader = ratingHeader;
    this.recyclerReviews = recyclerReviews;
    this.toolbar = toolbar;
    this.tvEmpty = tvEmpty;
    this.tvRatingCount = tvRatingCount;
    this.tvRatingDims = tvRatingDims;
    this.tvRatingScore = tvRatingScore;
    this.tvRatingTags = tvRatingTags;
    this.tvRatingTitle = tvRatingTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRatingListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater ignores the root's layout_ attributes and attaches nothing;
    // the caller places the root itself, for example through setContentView(binding.getRoot()).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRatingListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, because with true LayoutInflater would return
    // parent instead of the layout root; parent here only supplies LayoutParams, and the addView
    // below does the attaching.
    View root = inflater.inflate(R.layout.activity_rating_list, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRatingListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step writes its id before searching, so a break carries exactly the id that failed, and
    // id is always assigned on every path that reaches the throw. Lookups run in alphabetical
    // order of field name, so if toolbar and tvEmpty are both absent the search stops at toolbar
    // and the message names only toolbar.
    missingId: {
      id = R.id.btnWrite;
      // ViewBindings.findChildViewById searches the children of rootView, not rootView itself, so
      // an id set on the root view is never matched.
      MaterialButton btnWrite = ViewBindings.findChildViewById(rootView, id);
      if (btnWrite == null) {
        break missingId;
      }

      id = R.id.ratingBarSummary;
      RatingBar ratingBarSummary = ViewBindings.findChildViewById(rootView, id);
      if (ratingBarSummary == null) {
        break missingId;
      }

      id = R.id.ratingHeader;
      LinearLayout ratingHeader = ViewBindings.findChildViewById(rootView, id);
      if (ratingHeader == null) {
        break missingId;
      }

      id = R.id.recyclerReviews;
      RecyclerView recyclerReviews = ViewBindings.findChildViewById(rootView, id);
      if (recyclerReviews == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvRatingCount;
      TextView tvRatingCount = ViewBindings.findChildViewById(rootView, id);
      if (tvRatingCount == null) {
        break missingId;
      }

      id = R.id.tvRatingDims;
      TextView tvRatingDims = ViewBindings.findChildViewById(rootView, id);
      if (tvRatingDims == null) {
        break missingId;
      }

      id = R.id.tvRatingScore;
      TextView tvRatingScore = ViewBindings.findChildViewById(rootView, id);
      if (tvRatingScore == null) {
        break missingId;
      }

      id = R.id.tvRatingTags;
      TextView tvRatingTags = ViewBindings.findChildViewById(rootView, id);
      if (tvRatingTags == null) {
        break missingId;
      }

      id = R.id.tvRatingTitle;
      TextView tvRatingTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRatingTitle == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type throws
      // ClassCastException here, after all eleven lookups have succeeded.
      return new ActivityRatingListBinding((LinearLayout) rootView, btnWrite, ratingBarSummary,
          ratingHeader, recyclerReviews, toolbar, tvEmpty, tvRatingCount, tvRatingDims,
          tvRatingScore, tvRatingTags, tvRatingTitle);
    }
    // getResourceName returns the package:type/entry form, for example
    // "com.peldalia.qiangke:id/btnWrite", so the message shows exactly which id failed.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is returned, and callers that want to recover must catch
    // NullPointerException specifically.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
