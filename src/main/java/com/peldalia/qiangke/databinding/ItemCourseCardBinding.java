/*
 * Gives typed access to the views of the item_course_card layout, whose root is a
 * MaterialCardView. The inflate overloads inflate the layout and hand the result to bind, and bind
 * can also take an existing view tree. bind checks seven child ids in a fixed order and throws on
 * the first one that is missing, naming it. An instance is built only when every child was found.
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

public final class ItemCourseCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Comes from casting the root itself, so it is the same object that getRoot returns.
   */
  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final RatingBar ratingBar;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvDept;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvScore;

  @NonNull
  public final TextView tvTags;

  @NonNull
  public final TextView tvTeacher;

  /**
   * Private; bind is the only caller and passes only views it has checked for null.
   */
  private ItemCourseCardBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView card, @NonNull RatingBar ratingBar, @NonNull TextView tvCount,
      @NonNull TextView tvDept, @NonNull TextView tvName, @NonNull TextView tvScore,
      @NonNull TextView tvTags, @NonNull TextView tvTeacher) {
    this.rootView = rootView;
    this.card = card;
    this.ratingBar = ratingBar;
    this.tvCount = tvCount;
    this.tvDept = tvDept;
    this.tvName = tvName;
    this.tvScore = tvScore;
    this.tvTags = tvTags;
    this.tvTeacher = tvTeacher;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCourseCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCourseCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; when attachToParent is true, parent must be
    // non-null for the addView call.
    View root = inflater.inflate(R.layout.item_course_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCourseCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Throws ClassCastException before any lookup if the root is not a MaterialCardView.
      MaterialCardView card = (MaterialCardView) rootView;

      // id is updated before each lookup so that a break reports the right view; the first missing
      // id in this order wins.
      id = R.id.ratingBar;
      RatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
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

      id = R.id.tvTags;
      TextView tvTags = ViewBindings.findChildViewById(rootView, id);
      if (tvTags == null) {
        break missingId;
      }

      id = R.id.tvTeacher;
      TextView tvTeacher = ViewBindings.findChildViewById(rootView, id);
      if (tvTeacher == null) {
        break missingId;
      }

      // Reached only when all seven children were found.
      return new ItemCourseCardBinding((MaterialCardView) rootView, card, ratingBar, tvCount,
          tvDept, tvName, tvScore, tvTags, tvTeacher);
    }
    // Converts the failing id to its package:type/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
