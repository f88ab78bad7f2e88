/*
 * Binds the item_teacher_card layout to typed fields so callers can reach its rating bar and text
 * views without repeated lookups. A caller either inflates the layout through one of the inflate
 * overloads, both of which end in bind, or passes an already inflated root straight to bind. bind
 * resolves every child by id once and fails fast if any is absent, so a binding that exists holds
 * all ten references. The root view is a MaterialCardView and is stored twice, as rootView and as
 * card.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemTeacherCardBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns the same card instance as the
   * public card field.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final RatingBar ratingBar;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvDept;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvScore;

  @NonNull
  public final TextView tvSrc;

  @NonNull
  public final TextView tvTags;

  /**
   * Private so that instances come only from bind, after every view has been found.
   */
  private ItemTeacherCardBinding(@NonNull MaterialCardView rootView, @NonNull MaterialCardView card,
      @NonNull RatingBar ratingBar, @NonNull TextView tvAvatar, @NonNull TextView tvCount,
      @NonNull TextView tvDept, @NonNull TextView tvName, @NonNull TextView tvScore,
      @NonNull TextView tvSrc, @NonNull TextView tvTags) {
    this.rootView = rootView;
    this.card = card;
    this.ratingBar = ratingBar;
    this.tvAvatar = tvAvatar;
    this.tvCount = tvCount;
    this.tvDept = tvDept;
    this.tvName = tvName;
    this.tvScore = tvScore;
    this.tvSrc = tvSrc;
    this.tvTags = tvTags;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTeacherCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTeacherCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching is
    // left to the explicit addView below, which runs only when attachToParent is true.
    View root = inflater.inflate(R.layout.item_teacher_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTeacherCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The root itself is the card, so no id lookup happens and this entry can never be the
      // missing one; a root of another view type fails here with ClassCastException.
      MaterialCardView card = (MaterialCardView) rootView;

      // Ids are checked in this fixed order, so if both tvAvatar and tvTags are absent the
      // exception names tvAvatar.
      id = R.id.ratingBar;
      RatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
        break missingId;
      }

      id = R.id.tvAvatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tvDept;
      TextView tvDept = ViewBindings.findChildViewById(rootView, id);
      if (tvDept == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvScore;
      TextView tvScore = ViewBindings.findChildViewById(rootView, id);
      if (tvScore == null) {
        break missingId;
      }

      id = R.id.tvSrc;
      TextView tvSrc = ViewBindings.findChildViewById(rootView, id);
      if (tvSrc == null) {
        break missingId;
      }

      id = R.id.tvTags;
      TextView tvTags = ViewBindings.findChildViewById(rootView, id);
      if (tvTags == null) {
        break missingId;
      }

      return new ItemTeacherCardBinding((MaterialCardView) rootView, card, ratingBar, tvAvatar,
          tvCount, tvDept, tvName, tvScore, tvSrc, tvTags);
    }
    // getResourceName turns the numeric id into its readable resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
