/*
 * Builds a holder for the views of the bottom_sheet_feedback layout. inflate creates the view tree
 * and passes its root to bind, which may also be called directly on a tree inflated elsewhere.
 * bind looks up fourteen required child views by id and stores them, with the ScrollView root, in
 * final fields. If any id is absent, bind throws instead of returning, so a caller gets either
 * every view or no binding. getRoot hands the root back for the caller to place on screen.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

public final class BottomSheetFeedbackBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts whatever root it receives to that type; reachable from
   * outside only through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView btnFeedbackClose;

  @NonNull
  public final MaterialButton btnFeedbackSubmit;

  @NonNull
  public final LinearLayout fieldContact;

  @NonNull
  public final LinearLayout fieldContent;

  @NonNull
  public final Chip chipBug;

  @NonNull
  public final Chip chipData;

  @NonNull
  public final ChipGroup chipGroupCategory;

  @NonNull
  public final Chip chipOther;

  @NonNull
  public final Chip chipUx;

  @NonNull
  public final EditText etContact;

  @NonNull
  public final EditText etContent;

  @NonNull
  public final TextView tvContentCounter;

  @NonNull
  public final TextView tvContentError;

  @NonNull
  public final TextView tvFailBanner;

  /**
   * Parameters follow bind's lookup order, not the field declaration order: fieldContact and
   * fieldContent come after etContent here. The five Chip and two EditText parameters share types,
   * so swapped arguments still compile and silently land in the wrong fields.
   */
  private BottomSheetFeedbackBinding(@NonNull ScrollView rootView,
      @NonNull ImageView btnFeedbackClose, @NonNull MaterialButton btnFeedbackSubmit,
      @NonNull Chip chipBug, @NonNull Chip chipData, @NonNull ChipGroup chipGroupCategory,
      @NonNull Chip chipOther, @NonNull Chip chipUx, @NonNull EditText etContact,
      @NonNull EditText etContent, @NonNull LinearLayout fieldContact,
      @NonNull LinearLayout fieldContent, @NonNull TextView tvContentCounter,
      @NonNull TextView tvContentError, @NonNull TextView tvFailBanner) {
    this.rootView = rootView;
    this.btnFeedbackClose = btnFeedbackClose;
    this.btnFeedbackSubmit = btnFeedbackSubmit;
    this.chipBug = chipBug;
    this.chipData = chipData;
    this.chipGroupCategory = chipGroupCategory;
    this.chipOther = chipOther;
    this.chipUx = chipUx;
    this.etContact = etContact;
    this.etContent = etContent;
    this.fieldContact = fieldContact;
    this.fieldContent = fieldContent;
    this.tvContentCounter = tvContentCounter;
    this.tvContentError = tvContentError;
    this.tvFailBanner = tvFailBanner;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout params are not built from any container, and the view
    // is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // always deferred to the check below, so the root is added at most once.
    View root = inflater.inflate(R.layout.bottom_sheet_feedback, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetFeedbackBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Before each lookup, id is set to the id being searched. On an early break it therefore names
    // the view that was not found, so each assignment must stay ahead of its lookup.
    missingId: {
      id = R.id.btn_feedback_close;
      // Lookups run in a fixed order, and the first null ends the block. For example, if chip_data
      // is absent, the first three lookups succeed and the fourth breaks out with id equal to
      // R.id.chip_data; nothing after it is searched. A view that has the id but a different class
      // fails with ClassCastException at the assignment, not with a null.
      ImageView btnFeedbackClose = ViewBindings.findChildViewById(rootView, id);
      if (btnFeedbackClose == null) {
        break missingId;
      }

      id = R.id.btn_feedback_submit;
      MaterialButton btnFeedbackSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnFeedbackSubmit == null) {
        break missingId;
      }

      id = R.id.chip_bug;
      Chip chipBug = ViewBindings.findChildViewById(rootView, id);
      if (chipBug == null) {
        break missingId;
      }

      id = R.id.chip_data;
      Chip chipData = ViewBindings.findChildViewById(rootView, id);
      if (chipData == null) {
        break missingId;
      }

      id = R.id.chip_group_category;
      ChipGroup chipGroupCategory = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupCategory == null) {
        break missingId;
      }

      id = R.id.chip_other;
      Chip chipOther = ViewBindings.findChildViewById(rootView, id);
      if (chipOther == null) {
        break missingId;
      }

      id = R.id.chip_ux;
      Chip chipUx = ViewBindings.findChildViewById(rootView, id);
      if (chipUx == null) {
        break missingId;
      }

      id = R.id.et_contact;
      EditText etContact = ViewBindings.findChildViewById(rootView, id);
      if (etContact == null) {
        break missingId;
      }

      id = R.id.et_content;
      EditText etContent = ViewBindings.findChildViewById(rootView, id);
      if (etContent == null) {
        break missingId;
      }

      id = R.id.field_contact;
      LinearLayout fieldContact = ViewBindings.findChildViewById(rootView, id);
      if (fieldContact == null) {
        break missingId;
      }

      id = R.id.field_content;
      LinearLayout fieldContent = ViewBindings.findChildViewById(rootView, id);
      if (fieldContent == null) {
        break missingId;
      }

      id = R.id.tv_content_counter;
      TextView tvContentCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvContentCounter == null) {
        break missingId;
      }

      id = R.id.tv_content_error;
      TextView tvContentError = ViewBindings.findChildViewById(rootView, id);
      if (tvContentError == null) {
        break missingId;
      }

      id = R.id.tv_fail_banner;
      TextView tvFailBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvFailBanner == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups found a view. The cast throws ClassCastException if
      // the given root is not a ScrollView.
      return new BottomSheetFeedbackBinding((ScrollView) rootView, btnFeedbackClose,
          btnFeedbackSubmit, chipBug, chipData, chipGroupCategory, chipOther, chipUx, etContact,
          etContent, fieldContact, fieldContent, tvContentCounter, tvContentError, tvFailBanner);
    }
    // getResourceName returns the full package:type/entry form, e.g. one ending in id/chip_data,
    // so the message pinpoints the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
