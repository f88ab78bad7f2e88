/*
 * Wraps the admin console layout in an object whose final fields hold its root LinearLayout and
 * ten required child views. Both inflate overloads end in bind, which resolves every child by ID
 * and builds the instance only when all ten are found; otherwise it throws, naming the first
 * missing ID. Callers inflate once, hand getRoot() to the screen, then reach children through the
 * public fields instead of looking them up again.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;

/**
 * Instances come only from bind, so every field below is non-null and fixed for the object's life.
 * The views themselves belong to the tree under the root, not to this object.
 */
public final class ActivityAdminConsoleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnRefresh;

  @NonNull
  public final LinearLayout containerEventLogs;

  @NonNull
  public final LinearLayout gridAdminTimetable;

  @NonNull
  public final TextView kpiAlerts;

  @NonNull
  public final TextView kpiQps;

  @NonNull
  public final TextView kpiSuccessRate;

  @NonNull
  public final TextView tvAdminSlotHint;

  @NonNull
  public final TextView tvClusterStatus;

  @NonNull
  public final TextView tvMatrixSummary;

  /**
   * Private so that no instance can skip the checks in bind; it only stores references and touches
   * no view.
   */
  private ActivityAdminConsoleBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnRefresh, @NonNull LinearLayout containerEventLogs,
      @NonNull LinearLayout gridAdminTimetable, @NonNull TextView kpiAlerts,
      @NonNull TextView kpiQps, @NonNull TextView kpiSuccessRate, @NonNull TextView tvAdminSlotHint,
      @NonNull TextView tvClusterStatus, @NonNull TextView tvMatrixSummary) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRefresh = btnRefresh;
    this.containerEventLogs = containerEventLogs;
    this.gridAdminTimetable = gridAdminTimetable;
    this.kpiAlerts = kpiAlerts;
    this.kpiQps = kpiQps;
    this.kpiSuccessRate = kpiSuccessRate;
    this.tvAdminSlotHint = tvAdminSlotHint;
    this.tvClusterStatus = tvClusterStatus;
    this.tvMatrixSummary = tvMatrixSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAdminConsoleBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdminConsoleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the new view itself rather than the parent, which
    // is what bind must receive; a given parent still supplies layout params. Passing
    // attachToParent true with a null parent calls addView on null and throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_admin_console, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdminConsoleBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out and is reported by ID.
    int id;
    missingId: {
      id = R.id.btn_back;
      // The lookup searches the descendants of rootView, not rootView itself. A view under this ID
      // of another class fails at this assignment with ClassCastException, not with the exception
      // below.
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_refresh;
      TextView btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.container_event_logs;
      LinearLayout containerEventLogs = ViewBindings.findChildViewById(rootView, id);
      if (containerEventLogs == null) {
        break missingId;
      }

      id = R.id.grid_admin_timetable;
      LinearLayout gridAdminTimetable = ViewBindings.findChildViewById(rootView, id);
      if (gridAdminTimetable == null) {
        break missingId;
      }

      id = R.id.kpi_alerts;
      TextView kpiAlerts = ViewBindings.findChildViewById(rootView, id);
      if (kpiAlerts == null) {
        break missingId;
      }

      id = R.id.kpi_qps;
      TextView kpiQps = ViewBindings.findChildViewById(rootView, id);
      if (kpiQps == null) {
        break missingId;
      }

      id = R.id.kpi_success_rate;
      TextView kpiSuccessRate = ViewBindings.findChildViewById(rootView, id);
      if (kpiSuccessRate == null) {
        break missingId;
      }

      id = R.id.tv_admin_slot_hint;
      TextView tvAdminSlotHint = ViewBindings.findChildViewById(rootView, id);
      if (tvAdminSlotHint == null) {
        break missingId;
      }

      id = R.id.tv_cluster_status;
      TextView tvClusterStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvClusterStatus == null) {
        break missingId;
      }

      id = R.id.tv_matrix_summary;
      TextView tvMatrixSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvMatrixSummary == null) {
        break missingId;
      }

      // All ten lookups have succeeded here; the root cast is the last thing that can fail,
      // throwing ClassCastException if the layout's root is not a LinearLayout.
      return new ActivityAdminConsoleBinding((LinearLayout) rootView, btnBack, btnRefresh,
          containerEventLogs, gridAdminTimetable, kpiAlerts, kpiQps, kpiSuccessRate,
          tvAdminSlotHint, tvClusterStatus, tvMatrixSummary);
    }
    // id still holds the lookup that failed, so the message names it, e.g. "Missing required view
    // with ID: com.peldalia.qiangke:id/btn_back".
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first gap is reported: if btn_refresh and kpi_qps are both absent, control breaks
    // out with id set to R.id.btn_refresh and kpi_qps is never checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
