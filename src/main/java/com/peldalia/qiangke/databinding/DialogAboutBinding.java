/*
 * Builds a holder for the views of the dialog_about layout. inflate creates the tree and passes
 * its root to bind, or bind can be called on a tree inflated elsewhere. bind finds five required
 * child views by id and keeps them, with the LinearLayout root, in final fields. The first id that
 * is not found makes bind throw a NullPointerException naming it, so no partial holder is
 * returned.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.button.MaterialButton;

public final class DialogAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCheckUpdate;

  @NonNull
  public final MaterialButton btnFeedback;

  @NonNull
  public final TextView tvLinkContact;

  @NonNull
  public final TextView tvLinkNotice;

  @NonNull
  public final TextView tvTitle;

  /**
   * Two MaterialButton parameters are followed by three TextView ones. Swapping arguments of the
   * same type compiles, but binds the wrong view to a field.
   */
  private DialogAboutBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCheckUpdate, @NonNull MaterialButton btnFeedback,
      @NonNull TextView tvLinkContact, @NonNull TextView tvLinkNotice, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnFeedback = btnFeedback;
    this.tvLinkContact = tvLinkContact;
    this.tvLinkNotice = tvLinkNotice;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. The root is attached below when asked, and only
    // then.
    View root = inflater.inflate(R.layout.dialog_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAboutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup. If tvLinkNotice is missing, three lookups pass, the fourth
    // breaks out, and tvTitle is never searched.
    missingId: {
      id = R.id.btnCheckUpdate;
      MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnFeedback;
      MaterialButton btnFeedback = ViewBindings.findChildViewById(rootView, id);
      if (btnFeedback == null) {
        break missingId;
      }

      id = R.id.tvLinkContact;
      TextView tvLinkContact = ViewBindings.findChildViewById(rootView, id);
      if (tvLinkContact == null) {
        break missingId;
      }

      id = R.id.tvLinkNotice;
      TextView tvLinkNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvLinkNotice == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only with all five views found. The cast throws ClassCastException if the root is
      // not a LinearLayout.
      return new DialogAboutBinding((LinearLayout) rootView, btnCheckUpdate, btnFeedback,
          tvLinkContact, tvLinkNotice, tvTitle);
    }
    // The full resource name of the missing id goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
