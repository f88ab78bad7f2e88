/*
 * Binds the course rating layout, rooted at a LinearLayout, to twenty-two required child views: a
 * RatingBar, Material buttons, cards and a toolbar, two LinearLayouts and many TextViews. Callers
 * either use inflate, which inflates R.layout.activity_course_rating and passes the root to bind,
 * or call bind directly on a view inflated elsewhere. bind checks the children in field order and
 * returns only a complete binding; the first absent ID aborts with an exception that names it.
 * Each resource ID here has the same camelCase spelling as its field.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Holds references only; it neither listens to nor changes the views, so state such as the rating
 * value lives in the views themselves.
 */
public final class ActivityCourseRatingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnMyEdit;

  @NonNull
  public final MaterialButton btnWrite;

  @NonNull
  public final LinearLayout linearReviews;

  @NonNull
  public final MaterialCardView myCard;

  /**
   * A platform RatingBar, not a Material component; the layout must declare that class or a
   * subclass under ratingBar.
   */
  @NonNull
  public final RatingBar ratingBar;

  @NonNull
  public final MaterialCardView tagsCard;

  @NonNull
  public final LinearLayout teacherLine;

  /**
   * Uses the shared R.id.toolbar ID. bind searches only below this root, so a toolbar with that ID
   * in another layout has no effect here.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvMyContent;

  @NonNull
  public final TextView tvMyHint;

  @NonNull
  public final TextView tvMyReason;

  @NonNull
  public final TextView tvMyStatus;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvReviewsEmpty;

  @NonNull
  public final TextView tvReviewsTitle;

  @NonNull
  public final TextView tvScore;

  @NonNull
  public final TextView tvSub;

  @NonNull
  public final TextView tvTags;

  @NonNull
  public final TextView tvTeacherAvatar;

  @NonNull
  public final TextView tvTeacherLine;

  /**
   * There are twenty-two arguments in a fixed order, and the call in bind must list them the same
   * way. Neighbouring TextView parameters accept each other's views without a compile error.
   */
  private ActivityCourseRatingBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnMyEdit, @NonNull MaterialButton btnWrite,
      @NonNull LinearLayout linearReviews, @NonNull MaterialCardView myCard,
      @NonNull RatingBar ratingBar, @NonNull MaterialCardView tagsCard,
      @NonNull LinearLayout teacherLine, @NonNull MaterialToolbar toolbar, @NonNull TextView tvCount,
      @NonNull TextView tvError, @NonNull TextView tvMyContent, @NonNull TextView tvMyHint,
      @NonNull TextView tvMyReason, @NonNull TextView tvMyStatus, @NonNull TextView tvName,
      @NonNull TextView tvReviewsEmpty, @NonNull TextView tvReviewsTitle,
      @NonNull TextView tvScore, @NonNull TextView tvSub, @NonNull TextView tvTags,
      @NonNull TextView tvTeacherAvatar, @NonNull TextView tvTeacherLine) {
    this.rootView = rootView;
    this.btnMyEdit = btnMyEdit;
    this.btnWrite = btnWrite;
    this.linearReviews = linearReviews;
    this.myCard = myCard;
    this.ratingBar = ratingBar;
    this.tagsCard = tagsCard;
    this.teacherLine = teacherLine;
    this.toolbar = toolbar;
    this.tvCount = tvCount;
    this.tvError = tvError;
    this.tvMyContent = tvMyContent;
    this.tvMyHint = tvMyHint;
    this.tvMyReason = tvMyReason;
    this.tvMyStatus = tvMyStatus;
    this.tvName = tvName;
    this.tvReviewsEmpty = tvReviewsEmpty;
    this.tvReviewsTitle = tvReviewsTitle;
    this.tvScore = tvScore;
    this.tvSub = tvSub;
    this.tvTags = tvTags;
    this.tvTeacherAvatar = tvTeacherAvatar;
    this.tvTeacherLine = tvTeacherLine;
  }

  /**
   * Returns the exact LinearLayout passed to bind. Attaching it to a second parent fails, as it
   * does for any view that already has one.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCourseRatingBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false: there is no container, nothing is attached, and no
    // parent layout params apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCourseRatingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false is needed. With true, inflate returns the parent, and getRoot would then yield
    // the parent instead of this layout, after a cast that may fail.
    View root = inflater.inflate(R.layout.activity_course_rating, parent, false);
    // A null parent with attachToParent true throws NullPointerException here, before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view, but only a LinearLayout root containing all twenty-two IDs produces a
   * binding; anything else ends in an exception.
   */
  @NonNull
  public static ActivityCourseRatingBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out and is reported by ID.
    int id;
    missingId: {
      id = R.id.btnMyEdit;
      // Because of the break, a missing btnMyEdit means none of the other twenty-one IDs are
      // looked up.
      MaterialButton btnMyEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnMyEdit == null) {
        break missingId;
      }

      id = R.id.btnWrite;
      MaterialButton btnWrite = ViewBindings.findChildViewById(rootView, id);
      if (btnWrite == null) {
        break missingId;
      }

      id = R.id.linearReviews;
      LinearLayout linearReviews = ViewBindings.findChildViewById(rootView, id);
      if (linearReviews == null) {
        break missingId;
      }

      id = R.id.myCard;
      MaterialCardView myCard = ViewBindings.findChildViewById(rootView, id);
      if (myCard == null) {
        break missingId;
      }

      id = R.id.ratingBar;
      RatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
        break missingId;
      }

      id = R.id.tagsCard;
      MaterialCardView tagsCard = ViewBindings.findChildViewById(rootView, id);
      if (tagsCard == null) {
        break missingId;
      }

      id = R.id.teacherLine;
      LinearLayout teacherLine = ViewBindings.findChildViewById(rootView, id);
      if (teacherLine == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvMyContent;
      TextView tvMyContent = ViewBindings.findChildViewById(rootView, id);
      if (tvMyContent == null) {
        break missingId;
      }

      id = R.id.tvMyHint;
      TextView tvMyHint = ViewBindings.findChildViewById(rootView, id);
      if (tvMyHint == null) {
        break missingId;
      }

      id = R.id.tvMyReason;
      TextView tvMyReason = ViewBindings.findChildViewById(rootView, id);
      if (tvMyReason == null) {
        break missingId;
      }

      id = R.id.tvMyStatus;
      TextView tvMyStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMyStatus == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // Every view is required, including ones a screen may keep hidden. A layout variant that
      // drops any of them, even this empty-state text, makes bind throw.
      id = R.id.tvReviewsEmpty;
      TextView tvReviewsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvReviewsEmpty == null) {
        break missingId;
      }

      id = R.id.tvReviewsTitle;
      TextView tvReviewsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvReviewsTitle == null) {
        break missingId;
      }

      id = R.id.tvScore;
      TextView tvScore = ViewBindings.findChildViewById(rootView, id);
      if (tvScore == null) {
        break missingId;
      }

      id = R.id.tvSub;
      TextView tvSub = ViewBindings.findChildViewById(rootView, id);
      if (tvSub == null) {
        break missingId;
      }

      id = R.id.tvTags;
      TextView tvTags = ViewBindings.findChildViewById(rootView, id);
      if (tvTags == null) {
        break missingId;
      }

      id = R.id.tvTeacherAvatar;
      TextView tvTeacherAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvTeacherAvatar == null) {
        break missingId;
      }

      id = R.id.tvTeacherLine;
      TextView tvTeacherLine = ViewBindings.findChildViewById(rootView, id);
      if (tvTeacherLine == null) {
        break missingId;
      }

      // Reaching this line means all twenty-two lookups succeeded; only the root cast can still
      // fail, with ClassCastException.
      return new ActivityCourseRatingBinding((LinearLayout) rootView, btnMyEdit, btnWrite,
          linearReviews, myCard, ratingBar, tagsCard, teacherLine, toolbar, tvCount, tvError,
          tvMyContent, tvMyHint, tvMyReason, tvMyStatus, tvName, tvReviewsEmpty, tvReviewsTitle,
          tvScore, tvSub, tvTags, tvTeacherAvatar, tvTeacherLine);
    }
    // id is the ID whose lookup failed, giving e.g. "Missing required view with ID:
    // com.peldalia.qiangke:id/btnMyEdit". The exception type is NullPointerException even though
    // nothing was dereferenced.
    String missingId = rootView.getResources().getResourceName(id);
    // This exception propagates out of inflate too. By then the view has been inflated and, when
    // attachToParent was true, already added to parent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
