/*
 * Binds the sheet_review_post layout to final typed fields: a LinearLayout root holding close and
 * submit buttons, a chip group, four linear layouts, a text input, an overall rating bar and four
 * text views. Both inflate overloads inflate that layout and hand the root to bind, which resolves
 * the thirteen children in a fixed order. Any absent child stops the lookup at once and raises a
 * NullPointerException naming its id. As a result, a returned binding never holds a null field and
 * no partial binding is created.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

public final class SheetReviewPostBinding implements ViewBinding {
  /**
   * Exposed through getRoot; the thirteen public fields below are views found inside it by id.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final MaterialButton btnSubmit;

  @NonNull
  public final ChipGroup chipGroup;

  @NonNull
  public final LinearLayout dimAttendance;

  @NonNull
  public final LinearLayout dimBox;

  @NonNull
  public final LinearLayout dimGrading;

  @NonNull
  public final LinearLayout dimTeaching;

  @NonNull
  public final EditText etContent;

  @NonNull
  public final RatingBar ratingOverall;

  @NonNull
  public final TextView tvCounter;

  @NonNull
  public final TextView tvSheetSub;

  @NonNull
  public final TextView tvSheetTitle;

  @NonNull
  public final TextView tvWord;

  /**
   * Private so that instances come only from bind, which supplies every argument after confirming
   * it is non-null.
   */
  private SheetReviewPostBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnClose,
      @NonNull MaterialButton btnSubmit, @NonNull ChipGroup chipGroup,
      @NonNull LinearLayout dimAttendance, @NonNull LinearLayout dimBox,
      @NonNull LinearLayout dimGrading, @NonNull LinearLayout dimTeaching,
      @NonNull EditText etContent, @NonNull RatingBar ratingOverall, @NonNull TextView tvCounter,
      @NonNull TextView tvSheetSub, @NonNull TextView tvSheetTitle, @NonNull TextView tvWord) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnSubmit = btnSubmit;
    this.chipGroup = chipGroup;
    this.dimAttendance = dimAttendance;
    this.dimBox = dimBox;
    this.dimGrading = dimGrading;
    this.dimTeaching = dimTeaching;
    this.etContent = etContent;
    this.ratingOverall = ratingOverall;
    this.tvCounter = tvCounter;
    this.tvSheetSub = tvSheetSub;
    this.tvSheetTitle = tvSheetTitle;
    this.tvWord = tvWord;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetReviewPostBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, for callers that place the root themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetReviewPostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; when attachToParent is true the root is added
    // with addView afterwards, which places it as the last child of parent.
    View root = inflater.inflate(R.layout.sheet_review_post, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetReviewPostBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in field order from btnClose to tvWord. If, say, etContent and tvWord are both
      // missing, the exception names etContent, because the block is left at the first failure.
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      // The generic return type of findChildViewById is inferred from the variable, so a view with
      // this id that is not a MaterialButton fails with ClassCastException rather than returning
      // null.
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.chipGroup;
      ChipGroup chipGroup = ViewBindings.findChildViewById(rootView, id);
      if (chipGroup == null) {
        break missingId;
      }

      id = R.id.dimAttendance;
      LinearLayout dimAttendance = ViewBindings.findChildViewById(rootView, id);
      if (dimAttendance == null) {
        break missingId;
      }

      id = R.id.dimBox;
      LinearLayout dimBox = ViewBindings.findChildViewById(rootView, id);
      if (dimBox == null) {
        break missingId;
      }

      id = R.id.dimGrading;
      LinearLayout dimGrading = ViewBindings.findChildViewById(rootView, id);
      if (dimGrading == null) {
        break missingId;
      }

      id = R.id.dimTeaching;
      LinearLayout dimTeaching = ViewBindings.findChildViewById(rootView, id);
      if (dimTeaching == null) {
        break missingId;
      }

      id = R.id.etContent;
      EditText etContent = ViewBindings.findChildViewById(rootView, id);
      if (etContent == null) {
        break missingId;
      }

      id = R.id.ratingOverall;
      RatingBar ratingOverall = ViewBindings.findChildViewById(rootView, id);
      if (ratingOverall == null) {
        break missingId;
      }

      id = R.id.tvCounter;
      TextView tvCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvCounter == null) {
        break missingId;
      }

      id = R.id.tvSheetSub;
      TextView tvSheetSub = ViewBindings.findChildViewById(rootView, id);
      if (tvSheetSub == null) {
        break missingId;
      }

      id = R.id.tvSheetTitle;
      TextView tvSheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSheetTitle == null) {
        break missingId;
      }

      id = R.id.tvWord;
      TextView tvWord = ViewBindings.findChildViewById(rootView, id);
      if (tvWord == null) {
        break missingId;
      }

      // All thirteen children are known non-null here; the root is cast to LinearLayout, which
      // throws ClassCastException if the layout's root is another type.
      return new SheetReviewPostBinding((LinearLayout) rootView, btnClose, btnSubmit, chipGroup,
          dimAttendance, dimBox, dimGrading, dimTeaching, etContent, ratingOverall, tvCounter,
          tvSheetSub, tvSheetTitle, tvWord);
    }
    // Only reached by a break, so id is the id of the lookup that just returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
