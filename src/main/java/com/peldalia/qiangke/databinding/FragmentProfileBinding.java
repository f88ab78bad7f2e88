/*
 * Binds the views of the fragment_profile layout to typed, final fields, so callers reach each
 * view without their own lookups. Callers either inflate the layout through one of the two inflate
 * methods or pass an already inflated tree to bind. Both inflate paths end in bind. bind looks up
 * every id in a fixed order and stops at the first one it cannot find, throwing with that id's
 * resource name, so a returned binding always has every field set. The root must be a ScrollView,
 * and getRoot hands that same view back.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Holds view references and no other state; since the constructor is private, instances come only
 * from bind or the inflate methods that call it.
 */
public final class FragmentProfileBinding implements ViewBinding {
  /**
   * The view bind was called with, cast to ScrollView; every other field was found beneath it, so
   * the fields stay meaningful only as long as this tree is the one on screen.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field is filled in bind from the id spelled with the same words in snake_case,
   * e.g. btnLogout from R.id.btn_logout. bind checks each against null before building the object,
   * so none of them is null in a returned binding.
   */
  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final ImageView btnSettings;

  @NonNull
  public final LinearLayout layoutTotalProgress;

  /**
   * The four linear indicators and the circular progressTotalRing are typed as Material progress
   * indicators, so the layout must declare those exact classes at these ids or bind fails with a
   * cast error.
   */
  @NonNull
  public final LinearProgressIndicator progressCompulsory;

  @NonNull
  public final LinearProgressIndicator progressElective;

  @NonNull
  public final LinearProgressIndicator progressGeneral;

  @NonNull
  public final LinearProgressIndicator progressMajorCompulsory;

  @NonNull
  public final CircularProgressIndicator progressTotalRing;

  /**
   * The row fields are all plain LinearLayouts; changing a row's class in the layout means
   * changing the field type, the constructor parameter and the local in bind together.
   */
  @NonNull
  public final LinearLayout rowAbout;

  @NonNull
  public final LinearLayout rowActivation;

  @NonNull
  public final LinearLayout rowCompulsory;

  @NonNull
  public final LinearLayout rowElective;

  @NonNull
  public final LinearLayout rowFeedback;

  @NonNull
  public final LinearLayout rowGeneral;

  @NonNull
  public final LinearLayout rowMajorCompulsory;

  @NonNull
  public final LinearLayout rowNotify;

  @NonNull
  public final LinearLayout rowPrivacy;

  @NonNull
  public final LinearLayout rowSettings;

  @NonNull
  public final LinearLayout rowWidget;

  /**
   * All text fields are typed TextView, so a layout view at one of these ids may be any TextView
   * subclass (a Material button, for instance) without breaking bind.
   */
  @NonNull
  public final TextView tvAboutSub;

  @NonNull
  public final TextView tvActivationSub;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvCompletedCredits;

  @NonNull
  public final TextView tvCompulsory;

  @NonNull
  public final TextView tvCreditBrief;

  @NonNull
  public final TextView tvCreditDoneBig;

  @NonNull
  public final TextView tvCreditNote;

  @NonNull
  public final TextView tvCreditTargetSide;

  @NonNull
  public final TextView tvElective;

  @NonNull
  public final TextView tvGeneral;

  @NonNull
  public final TextView tvMajor;

  @NonNull
  public final TextView tvMajorCompulsory;

  @NonNull
  public final TextView tvNotifyBadge;

  @NonNull
  public final TextView tvProfileTerm;

  @NonNull
  public final TextView tvProgressPercent;

  @NonNull
  public final TextView tvRemainingCredits;

  @NonNull
  public final TextView tvStudentId;

  @NonNull
  public final TextView tvStudentName;

  @NonNull
  public final TextView tvTargetCredits;

  /**
   * Stores the views exactly as given and checks nothing, relying on bind's null checks; adding a
   * view to the binding means adding a field, a parameter here and a lookup in bind.
   */
  private FragmentProfileBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogout,
      @NonNull ImageView btnSettings, @NonNull LinearLayout layoutTotalProgress,
      @NonNull LinearProgressIndicator progressCompulsory,
      @NonNull LinearProgressIndicator progressElective,
      @NonNull LinearProgressIndicator progressGeneral,
      @NonNull LinearProgressIndicator progressMajorCompulsory,
      @NonNull CircularProgressIndicator progressTotalRing, @NonNull LinearLayout rowAbout,
      @NonNull LinearLayout rowActivation, @NonNull LinearLayout rowCompulsory,
      @NonNull LinearLayout rowElective, @NonNull LinearLayout rowFeedback,
      @NonNull LinearLayout rowGeneral, @NonNull LinearLayout rowMajorCompulsory,
      @NonNull LinearLayout rowNotify, @NonNull LinearLayout rowPrivacy,
      @NonNull LinearLayout rowSettings, @NonNull LinearLayout rowWidget,
      @NonNull TextView tvAboutSub, @NonNull TextView tvActivationSub, @NonNull TextView tvAvatar,
      @NonNull TextView tvCompletedCredits, @NonNull TextView tvCompulsory,
      @NonNull TextView tvCreditBrief, @NonNull TextView tvCreditDoneBig,
      @NonNull TextView tvCreditNote, @NonNull TextView tvCreditTargetSide,
      @NonNull TextView tvElective, @NonNull TextView tvGeneral, @NonNull TextView tvMajor,
      @NonNull TextView tvMajorCompulsory, @NonNull TextView tvNotifyBadge,
      @NonNull TextView tvProfileTerm, @NonNull TextView tvProgressPercent,
      @NonNull TextView tvRemainingCredits, @NonNull TextView tvStudentId,
      @NonNull TextView tvStudentName, @NonNull TextView tvTargetCredits) {
    // Plain assignments in parameter order; the call in bind must pass arguments in this same
    // order, since many parameters share a type and a swap would still compile.
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.btnSettings = btnSettings;
    this.layoutTotalProgress = layoutTotalProgress;
    this.progressCompulsory = progressCompulsory;
    this.progressElective = progressElective;
    this.progressGeneral = progressGeneral;
    this.progressMajorCompulsory = progressMajorCompulsory;
    this.progressTotalRing = progressTotalRing;
    this.rowAbout = rowAbout;
    this.rowActivation = rowActivation;
    this.rowCompulsory = rowCompulsory;
    this.rowElective = rowElective;
    this.rowFeedback = rowFeedback;
    this.rowGeneral = rowGeneral;
    this.rowMajorCompulsory = rowMajorCompulsory;
    this.rowNotify = rowNotify;
    this.rowPrivacy = rowPrivacy;
    this.rowSettings = rowSettings;
    this.rowWidget = rowWidget;
    this.tvAboutSub = tvAboutSub;
    this.tvActivationSub = tvActivationSub;
    this.tvAvatar = tvAvatar;
    this.tvCompletedCredits = tvCompletedCredits;
    this.tvCompulsory = tvCompulsory;
    this.tvCreditBrief = tvCreditBrief;
    this.tvCreditDoneBig = tvCreditDoneBig;
    this.tvCreditNote = tvCreditNote;
    this.tvCreditTargetSide = tvCreditTargetSide;
    this.tvElective = tvElective;
    this.tvGeneral = tvGeneral;
    this.tvMajor = tvMajor;
    this.tvMajorCompulsory = tvMajorCompulsory;
    this.tvNotifyBadge = tvNotifyBadge;
    this.tvProfileTerm = tvProfileTerm;
    this.tvProgressPercent = tvProgressPercent;
    this.tvRemainingCredits = tvRemainingCredits;
    this.tvStudentId = tvStudentId;
    this.tvStudentName = tvStudentName;
    this.tvTargetCredits = tvTargetCredits;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached; the caller must add it to a hierarchy itself.
   */
  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from parent
    // without adding the view. Attaching here instead would make inflate return parent rather than
    // the layout's root, and bind's ScrollView cast would then fail.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths go through bind, so a missing view surfaces at inflation time rather than
    // at first use.
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that the first missing view can be reported by name.
    int id;
    // break missingId jumps past the return to the throw below with id still holding the failed
    // lookup; only a run in which every lookup succeeds reaches the return.
    missingId: {
      id = R.id.btn_logout;
      // findChildViewById infers its result type from this assignment, so if the view at this id
      // has another class the implicit cast throws ClassCastException here instead of yielding
      // null.
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      // Lookups run in the order written, and the first failure wins: with btn_settings and
      // row_about both missing, the exception names btn_settings only.
      id = R.id.btn_settings;
      ImageView btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.layout_total_progress;
      LinearLayout layoutTotalProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutTotalProgress == null) {
        break missingId;
      }

      id = R.id.progress_compulsory;
      LinearProgressIndicator progressCompulsory = ViewBindings.findChildViewById(rootView, id);
      if (progressCompulsory == null) {
        break missingId;
      }

      id = R.id.progress_elective;
      LinearProgressIndicator progressElective = ViewBindings.findChildViewById(rootView, id);
      if (progressElective == null) {
        break missingId;
      }

      id = R.id.progress_general;
      LinearProgressIndicator progressGeneral = ViewBindings.findChildViewById(rootView, id);
      if (progressGeneral == null) {
        break missingId;
      }

      id = R.id.progress_major_compulsory;
      LinearProgressIndicator progressMajorCompulsory = ViewBindings.findChildViewById(rootView, id);
      if (progressMajorCompulsory == null) {
        break missingId;
      }

      // The one circular indicator; a linear indicator left at this id would fail the cast rather
      // than the null check.
      id = R.id.progress_total_ring;
      CircularProgressIndicator progressTotalRing = ViewBindings.findChildViewById(rootView, id);
      if (progressTotalRing == null) {
        break missingId;
      }

      id = R.id.row_about;
      LinearLayout rowAbout = ViewBindings.findChildViewById(rootView, id);
      if (rowAbout == null) {
        break missingId;
      }

      id = R.id.row_activation;
      LinearLayout rowActivation = ViewBindings.findChildViewById(rootView, id);
      if (rowActivation == null) {
        break missingId;
      }

      id = R.id.row_compulsory;
      LinearLayout rowCompulsory = ViewBindings.findChildViewById(rootView, id);
      if (rowCompulsory == null) {
        break missingId;
      }

      id = R.id.row_elective;
      LinearLayout rowElective = ViewBindings.findChildViewById(rootView, id);
      if (rowElective == null) {
        break missingId;
      }

      id = R.id.row_feedback;
      LinearLayout rowFeedback = ViewBindings.findChildViewById(rootView, id);
      if (rowFeedback == null) {
        break missingId;
      }

      id = R.id.row_general;
      LinearLayout rowGeneral = ViewBindings.findChildViewById(rootView, id);
      if (rowGeneral == null) {
        break missingId;
      }

      id = R.id.row_major_compulsory;
      LinearLayout rowMajorCompulsory = ViewBindings.findChildViewById(rootView, id);
      if (rowMajorCompulsory == null) {
        break missingId;
      }

      id = R.id.row_notify;
      LinearLayout rowNotify = ViewBindings.findChildViewById(rootView, id);
      if (rowNotify == null) {
        break missingId;
      }

      id = R.id.row_privacy;
      LinearLayout rowPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (rowPrivacy == null) {
        break missingId;
      }

      id = R.id.row_settings;
      LinearLayout rowSettings = ViewBindings.findChildViewById(rootView, id);
      if (rowSettings == null) {
        break missingId;
      }

      // The last of the row lookups; every row id must be present, even for rows a caller never
      // touches, or bind throws.
      id = R.id.row_widget;
      LinearLayout rowWidget = ViewBindings.findChildViewById(rootView, id);
      if (rowWidget == null) {
        break missingId;
      }

      // The text view lookups follow the same pattern; a view that exists but sits outside
      // rootView's tree counts as missing.
      id = R.id.tv_about_sub;
      TextView tvAboutSub = ViewBindings.findChildViewById(rootView, id);
      if (tvAboutSub == null) {
        break missingId;
      }

      id = R.id.tv_activation_sub;
      TextView tvActivationSub = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationSub == null) {
        break missingId;
      }

      id = R.id.tv_avatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tv_completed_credits;
      TextView tvCompletedCredits = ViewBindings.findChildViewById(rootView, id);
      if (tvCompletedCredits == null) {
        break missingId;
      }

      id = R.id.tv_compulsory;
      TextView tvCompulsory = ViewBindings.findChildViewById(rootView, id);
      if (tvCompulsory == null) {
        break missingId;
      }

      id = R.id.tv_credit_brief;
      TextView tvCreditBrief = ViewBindings.findChildViewById(rootView, id);
      if (tvCreditBrief == null) {
        break missingId;
      }

      id = R.id.tv_credit_done_big;
      TextView tvCreditDoneBig = ViewBindings.findChildViewById(rootView, id);
      if (tvCreditDoneBig == null) {
        break missingId;
      }

      id = R.id.tv_credit_note;
      TextView tvCreditNote = ViewBindings.findChildViewById(rootView, id);
      if (tvCreditNote == null) {
        break missingId;
      }

      id = R.id.tv_credit_target_side;
      TextView tvCreditTargetSide = ViewBindings.findChildViewById(rootView, id);
      if (tvCreditTargetSide == null) {
        break missingId;
      }

      id = R.id.tv_elective;
      TextView tvElective = ViewBindings.findChildViewById(rootView, id);
      if (tvElective == null) {
        break missingId;
      }

      id = R.id.tv_general;
      TextView tvGeneral = ViewBindings.findChildViewById(rootView, id);
      if (tvGeneral == null) {
        break missingId;
      }

      id = R.id.tv_major;
      TextView tvMajor = ViewBindings.findChildViewById(rootView, id);
      if (tvMajor == null) {
        break missingId;
      }

      id = R.id.tv_major_compulsory;
      TextView tvMajorCompulsory = ViewBindings.findChildViewById(rootView, id);
      if (tvMajorCompulsory == null) {
        break missingId;
      }

      id = R.id.tv_notify_badge;
      TextView tvNotifyBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvNotifyBadge == null) {
        break missingId;
      }

      id = R.id.tv_profile_term;
      TextView tvProfileTerm = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileTerm == null) {
        break missingId;
      }

      id = R.id.tv_progress_percent;
      TextView tvProgressPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressPercent == null) {
        break missingId;
      }

      id = R.id.tv_remaining_credits;
      TextView tvRemainingCredits = ViewBindings.findChildViewById(rootView, id);
      if (tvRemainingCredits == null) {
        break missingId;
      }

      id = R.id.tv_student_id;
      TextView tvStudentId = ViewBindings.findChildViewById(rootView, id);
      if (tvStudentId == null) {
        break missingId;
      }

      id = R.id.tv_student_name;
      TextView tvStudentName = ViewBindings.findChildViewById(rootView, id);
      if (tvStudentName == null) {
        break missingId;
      }

      // The final lookup; reaching past it means all ids were found and id is no longer needed.
      id = R.id.tv_target_credits;
      TextView tvTargetCredits = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetCredits == null) {
        break missingId;
      }

      // The ScrollView cast is not covered by the lookups above; a root of another class can pass
      // every lookup and then fail here with ClassCastException.
      return new FragmentProfileBinding((ScrollView) rootView, btnLogout, btnSettings,
          layoutTotalProgress, progressCompulsory, progressElective, progressGeneral,
          progressMajorCompulsory, progressTotalRing, rowAbout, rowActivation, rowCompulsory,
          rowElective, rowFeedback, rowGeneral, rowMajorCompulsory, rowNotify, rowPrivacy,
          rowSettings, rowWidget, tvAboutSub, tvActivationSub, tvAvatar, tvCompletedCredits,
          tvCompulsory, tvCreditBrief, tvCreditDoneBig, tvCreditNote, tvCreditTargetSide,
          tvElective, tvGeneral, tvMajor, tvMajorCompulsory, tvNotifyBadge, tvProfileTerm,
          tvProgressPercent, tvRemainingCredits, tvStudentId, tvStudentName, tvTargetCredits);
    }
    // getResourceName turns the int id into a name of the form package:type/entry; e.g. if
    // row_widget is the first missing view, the message ends in ":id/row_widget".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly filled binding; the
    // exception type is NullPointerException, which is what a catch around inflate would need to
    // handle.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
