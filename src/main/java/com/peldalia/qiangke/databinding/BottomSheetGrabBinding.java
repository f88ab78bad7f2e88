/*
 * Builds a holder for the views of the bottom_sheet_grab layout. inflate creates the tree and
 * passes its root to bind, which can also be called on an already inflated tree. bind finds eleven
 * required child views by id and keeps them, with the NestedScrollView root, in final fields. The
 * first id that cannot be found aborts binding with a NullPointerException naming it, so no partly
 * filled holder is ever returned.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class BottomSheetGrabBinding implements ViewBinding {
  /**
   * Held as NestedScrollView because bind casts the root to that type; exposed through getRoot.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnClearGrab;

  @NonNull
  public final MaterialButton btnCloseGrab;

  @NonNull
  public final MaterialButton btnPrecheckGrab;

  @NonNull
  public final MaterialButton btnRetryGrab;

  @NonNull
  public final MaterialButton btnStartGrab;

  @NonNull
  public final LinearLayout emptyGrabState;

  @NonNull
  public final LinearProgressIndicator progressGrab;

  @NonNull
  public final RecyclerView rvGrabCourses;

  @NonNull
  public final TextView tvGrabSheetSummary;

  @NonNull
  public final TextView tvGrabSheetTitle;

  @NonNull
  public final TextView tvGrabStats;

  /**
   * The first five parameters are all MaterialButton and the last three all TextView. The compiler
   * cannot catch a swapped order, which would bind the wrong button or text to a field.
   */
  private BottomSheetGrabBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnClearGrab, @NonNull MaterialButton btnCloseGrab,
      @NonNull MaterialButton btnPrecheckGrab, @NonNull MaterialButton btnRetryGrab,
      @NonNull MaterialButton btnStartGrab, @NonNull LinearLayout emptyGrabState,
      @NonNull LinearProgressIndicator progressGrab, @NonNull RecyclerView rvGrabCourses,
      @NonNull TextView tvGrabSheetSummary, @NonNull TextView tvGrabSheetTitle,
      @NonNull TextView tvGrabStats) {
    this.rootView = rootView;
    this.btnClearGrab = btnClearGrab;
    this.btnCloseGrab = btnCloseGrab;
    this.btnPrecheckGrab = btnPrecheckGrab;
    this.btnRetryGrab = btnRetryGrab;
    this.btnStartGrab = btnStartGrab;
    this.emptyGrabState = emptyGrabState;
    this.progressGrab = progressGrab;
    this.rvGrabCourses = rvGrabCourses;
    this.tvGrabSheetSummary = tvGrabSheetSummary;
    this.tvGrabSheetTitle = tvGrabSheetTitle;
    this.tvGrabStats = tvGrabStats;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetGrabBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container: no parent-derived layout params, and the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetGrabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here. Attaching is done separately below, so the
    // root is never added twice.
    View root = inflater.inflate(R.layout.bottom_sheet_grab, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent fails on this call, so callers asking for
      // attachment must supply a parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetGrabBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id tracks the view currently being looked up, so when the block is left early it holds the
    // id of the first missing view.
    missingId: {
      id = R.id.btn_clear_grab;
      // Each lookup depends on the previous ones succeeding. If rv_grab_courses is missing, seven
      // lookups pass, the eighth breaks out, and the three text views are never searched. A found
      // view of the wrong class throws ClassCastException at assignment.
      MaterialButton btnClearGrab = ViewBindings.findChildViewById(rootView, id);
      if (btnClearGrab == null) {
        break missingId;
      }

      id = R.id.btn_close_grab;
      MaterialButton btnCloseGrab = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseGrab == null) {
        break missingId;
      }

      id = R.id.btn_precheck_grab;
      MaterialButton btnPrecheckGrab = ViewBindings.findChildViewById(rootView, id);
      if (btnPrecheckGrab == null) {
        break missingId;
      }

      id = R.id.btn_retry_grab;
      MaterialButton btnRetryGrab = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryGrab == null) {
        break missingId;
      }

      id = R.id.btn_start_grab;
      MaterialButton btnStartGrab = ViewBindings.findChildViewById(rootView, id);
      if (btnStartGrab == null) {
        break missingId;
      }

      id = R.id.empty_grab_state;
      LinearLayout emptyGrabState = ViewBindings.findChildViewById(rootView, id);
      if (emptyGrabState == null) {
        break missingId;
      }

      id = R.id.progress_grab;
      LinearProgressIndicator progressGrab = ViewBindings.findChildViewById(rootView, id);
      if (progressGrab == null) {
        break missingId;
      }

      id = R.id.rv_grab_courses;
      RecyclerView rvGrabCourses = ViewBindings.findChildViewById(rootView, id);
      if (rvGrabCourses == null) {
        break missingId;
      }

      id = R.id.tv_grab_sheet_summary;
      TextView tvGrabSheetSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvGrabSheetSummary == null) {
        break missingId;
      }

      id = R.id.tv_grab_sheet_title;
      TextView tvGrabSheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGrabSheetTitle == null) {
        break missingId;
      }

      id = R.id.tv_grab_stats;
      TextView tvGrabStats = ViewBindings.findChildViewById(rootView, id);
      if (tvGrabStats == null) {
        break missingId;
      }

      // Only reached after all eleven views are found. The cast throws ClassCastException if the
      // root passed in is not a NestedScrollView.
      return new BottomSheetGrabBinding((NestedScrollView) rootView, btnClearGrab, btnCloseGrab,
          btnPrecheckGrab, btnRetryGrab, btnStartGrab, emptyGrabState, progressGrab, rvGrabCourses,
          tvGrabSheetSummary, tvGrabSheetTitle, tvGrabStats);
    }
    // The full resource name of the missing id, in package:type/entry form, is put into the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
