/*
 * Builds a holder for the views of the bottom_sheet_rating_post layout. inflate creates the tree
 * and passes its root to bind, or bind can be called on an existing tree. bind finds five required
 * child views by id and keeps them, with the LinearLayout root, in final fields. A missing id
 * makes bind throw a NullPointerException naming that id, rather than return a partial holder.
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class BottomSheetRatingPostBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnRatingSubmit;

  @NonNull
  public final TextInputEditText etContent;

  @NonNull
  public final RatingBar ratingInput;

  @NonNull
  public final TextInputLayout tilContent;

  @NonNull
  public final TextView tvTarget;

  private BottomSheetRatingPostBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnRatingSubmit, @NonNull TextInputEditText etContent,
      @NonNull RatingBar ratingInput, @NonNull TextInputLayout tilContent,
      @NonNull TextView tvTarget) {
    this.rootView = rootView;
    this.btnRatingSubmit = btnRatingSubmit;
    this.etContent = etContent;
    this.ratingInput = ratingInput;
    this.tilContent = tilContent;
    this.tvTarget = tvTarget;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetRatingPostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetRatingPostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. Attaching happens below, and only when asked, so a
    // null parent is fine when attachToParent is false.
    View root = inflater.inflate(R.layout.bottom_sheet_rating_post, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetRatingPostBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before every lookup, so after an early break it names the first view not
    // found. If ratingInput is absent, the first two lookups pass and the third breaks out.
    missingId: {
      id = R.id.btnRatingSubmit;
      MaterialButton btnRatingSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnRatingSubmit == null) {
        break missingId;
      }

      id = R.id.etContent;
      TextInputEditText etContent = ViewBindings.findChildViewById(rootView, id);
      if (etContent == null) {
        break missingId;
      }

      id = R.id.ratingInput;
      RatingBar ratingInput = ViewBindings.findChildViewById(rootView, id);
      if (ratingInput == null) {
        break missingId;
      }

      id = R.id.tilContent;
      TextInputLayout tilContent = ViewBindings.findChildViewById(rootView, id);
      if (tilContent == null) {
        break missingId;
      }

      id = R.id.tvTarget;
      TextView tvTarget = ViewBindings.findChildViewById(rootView, id);
      if (tvTarget == null) {
        break missingId;
      }

      // Reached only when all five views exist. The cast throws ClassCastException if the root is
      // not a LinearLayout.
      return new BottomSheetRatingPostBinding((LinearLayout) rootView, btnRatingSubmit, etContent,
          ratingInput, tilContent, tvTarget);
    }
    // The resource name of the missing id goes into the message so the absent view can be located
    // in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
