/*
 * Binds the views of the activity_teacher_detail layout, whose root is a LinearLayout, to 31 typed
 * public fields. inflate creates the tree from that layout and passes its root to bind. bind looks
 * up every child id in alphabetical order of field name and stops at the first one it cannot find.
 * It either returns a binding with every field set or throws a NullPointerException naming that
 * id. The private constructor only stores references, and getRoot gives back the root for use as
 * content view.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public final class ActivityTeacherDetailBinding implements ViewBinding {
  /**
   * The view passed to bind, kept private and exposed only through getRoot with its LinearLayout
   * type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like every public field here, it is final and set once by the constructor, so a binding always
   * refers to the views of the tree it was built from; inflating again produces a new binding
   * rather than updating this one.
   */
  @NonNull
  public final ProgressBar barAttendance;

  @NonNull
  public final ProgressBar barGrading;

  @NonNull
  public final ProgressBar barTeaching;

  @NonNull
  public final MaterialButton btnMyEdit;

  @NonNull
  public final MaterialButton btnWrite;

  /**
   * coursesCard, myCard and tagsCard are the three MaterialCardView fields; their children are
   * found through the root, not through the card.
   */
  @NonNull
  public final MaterialCardView coursesCard;

  @NonNull
  public final LinearLayout dimsBox;

  @NonNull
  public final LinearLayout linearCourses;

  @NonNull
  public final LinearLayout linearReviews;

  @NonNull
  public final MaterialCardView myCard;

  @NonNull
  public final RatingBar ratingBar;

  @NonNull
  public final MaterialCardView tagsCard;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvAttendance;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvCoursesTitle;

  @NonNull
  public final TextView tvDept;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvGrading;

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
  public final TextView tvSrcNote;

  @NonNull
  public final TextView tvTags;

  @NonNull
  public final TextView tvTeaching;

  /**
   * Takes the root plus 31 views in the same alphabetical order bind uses; the call at the end of
   * bind must list its arguments in exactly this order, or views of the same type could be swapped
   * without a compile error.
   */
  private ActivityTeacherDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar barAttendance, @NonNull ProgressBar barGrading,
      @NonNull ProgressBar barTeaching, @NonNull MaterialButton btnMyEdit,
      @NonNull MaterialButton btnWrite, @NonNull MaterialCardView coursesCard,
      @NonNull LinearLayout dimsBox, @NonNull LinearLayout linearCourses,
      @NonNull LinearLayout linearReviews, @NonNull MaterialCardView myCard,
      @NonNull RatingBar ratingBar, @NonNull MaterialCardView tagsCard,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvAttendance, @NonNull TextView tvAvatar,
      @NonNull TextView tvCount, @NonNull TextView tvCoursesTitle, @NonNull TextView tvDept,
      @NonNull TextView tvError, @NonNull TextView tvGrading, @NonNull TextView tvMyContent,
      @NonNull TextView tvMyHint, @NonNull TextView tvMyReason, @NonNull TextView tvMyStatus,
      @NonNull TextView tvName, @NonNull TextView tvReviewsEmpty, @NonNull TextView tvReviewsTitle,
      @NonNull TextView tvScore, @NonNull TextView tvSrcNote, @NonNull TextView tvTags,
      @NonNull TextView tvTeaching) {
    this.rootView = rootView;
    this.barAttendance = barAttendance;
    this.barGrading = barGrading;
    this.barTeaching = barTeaching;
    this.btnMyEdit = btnMyEdit;
    this.btnWrite = btnWrite;
    this.coursesCard = coursesCard;
    this.dimsBox = dimsBox;
    this.linearCourses = linearCourses;
    this.linearReviews = linearReviews;
    this.myCard = myCard;
    this.ratingBar = ratingBar;
    this.tagsCard = tagsCard;
    this.toolbar = toolbar;
    this.tvAttendance = tvAttendance;
    this.tvAvatar = tvAvatar;
    this.tvCount = tvCount;
    this.tvCoursesTitle = tvCoursesTitle;
    this.tvDept = tvDept;
    this.tvError = tvError;
    this.tvGrading = tvGrading;
    this.tvMyContent = tvMyContent;
    this.tvMyHint = tvMyHint;
    this.tvMyReason = tvMyReason;
    this.tvMyStatus = tvMyStatus;
    this.tvName = tvName;
    this.tvReviewsEmpty = tvReviewsEmpty;
    this.tvReviewsTitle = tvReviewsTitle;
    this.tvScore = tvScore;
    this.tvSrcNote = tvSrcNote;
    this.tvTags = tvTags;
    this.tvTeaching = tvTeaching;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTeacherDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater does not turn the root's layout_ attributes into
    // LayoutParams and attaches nothing; the caller adds the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTeacherDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root even when parent is given;
    // with true LayoutInflater would return parent, and bind would then search from the wrong
    // view.
    View root = inflater.inflate(R.layout.activity_teacher_detail, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTeacherDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step stores its id in id before searching, so whichever break fires carries the failing
    // id, and Java's definite assignment holds because every break follows an assignment. The
    // block is left normally only through a break, since success returns from inside it.
    missingId: {
      id = R.id.barAttendance;
      // findChildViewById searches the children of rootView, so an id placed on the root view
      // itself would not be found.
      ProgressBar barAttendance = ViewBindings.findChildViewById(rootView, id);
      if (barAttendance == null) {
        break missingId;
      }

      id = R.id.barGrading;
      ProgressBar barGrading = ViewBindings.findChildViewById(rootView, id);
      if (barGrading == null) {
        break missingId;
      }

      id = R.id.barTeaching;
      ProgressBar barTeaching = ViewBindings.findChildViewById(rootView, id);
      if (barTeaching == null) {
        break missingId;
      }

      // btnWrite shares its id constant with a field of the same name in the rating list binding,
      // but each lookup is limited to its own tree, so the two do not collide.
      id = R.id.btnMyEdit;
      MaterialButton btnMyEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnMyEdit == null) {
        break missingId;
      }

      id = R.id.btnWrite;
      MaterialButton btnWrite = ViewBindings.findChildViewById(rootView, id);
      if (btnWrite == null) {
        break missingId;
      }

      id = R.id.coursesCard;
      MaterialCardView coursesCard = ViewBindings.findChildViewById(rootView, id);
      if (coursesCard == null) {
        break missingId;
      }

      id = R.id.dimsBox;
      LinearLayout dimsBox = ViewBindings.findChildViewById(rootView, id);
      if (dimsBox == null) {
        break missingId;
      }

      // The search is all or nothing: if linearCourses is missing, the method throws before tvName
      // or any later view is looked up, even if those exist.
      id = R.id.linearCourses;
      LinearLayout linearCourses = ViewBindings.findChildViewById(rootView, id);
      if (linearCourses == null) {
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

      // R.id.toolbar is shared by all three bindings; only the toolbar under this root is
      // returned.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The remaining eighteen lookups are all TextView fields; a view with one of these ids but
      // of a non-TextView type fails when the result is assigned, not with the missing-view
      // message.
      id = R.id.tvAttendance;
      TextView tvAttendance = ViewBindings.findChildViewById(rootView, id);
      if (tvAttendance == null) {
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

      id = R.id.tvCoursesTitle;
      TextView tvCoursesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCoursesTitle == null) {
        break missingId;
      }

      id = R.id.tvDept;
      TextView tvDept = ViewBindings.findChildViewById(rootView, id);
      if (tvDept == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvGrading;
      TextView tvGrading = ViewBindings.findChildViewById(rootView, id);
      if (tvGrading == null) {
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

      // If tvMyStatus and tvName are both missing, the message names only tvMyStatus, because it
      // comes first alphabetically and ends the search.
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

      id = R.id.tvSrcNote;
      TextView tvSrcNote = ViewBindings.findChildViewById(rootView, id);
      if (tvSrcNote == null) {
        break missingId;
      }

      id = R.id.tvTags;
      TextView tvTags = ViewBindings.findChildViewById(rootView, id);
      if (tvTags == null) {
        break missingId;
      }

      // Last lookup; reaching the return means all 31 views were found.
      id = R.id.tvTeaching;
      TextView tvTeaching = ViewBindings.findChildViewById(rootView, id);
      if (tvTeaching == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout, which would
      // happen only after every child lookup had passed.
      return new ActivityTeacherDetailBinding((LinearLayout) rootView, barAttendance, barGrading,
          barTeaching, btnMyEdit, btnWrite, coursesCard, dimsBox, linearCourses, linearReviews,
          myCard, ratingBar, tagsCard, toolbar, tvAttendance, tvAvatar, tvCount, tvCoursesTitle,
          tvDept, tvError, tvGrading, tvMyContent, tvMyHint, tvMyReason, tvMyStatus, tvName,
          tvReviewsEmpty, tvReviewsTitle, tvScore, tvSrcNote, tvTags, tvTeaching);
    }
    // getResourceName gives the package:type/entry form, for example
    // "com.peldalia.qiangke:id/barAttendance", so the message names the first id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers that want to recover must catch NullPointerException specifically; no binding is
    // returned when any view is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
