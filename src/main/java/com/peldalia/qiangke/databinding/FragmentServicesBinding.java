/*
 * Connects the views of the fragment_services layout to typed fields, so callers can reach them
 * without repeated id lookups. A caller either inflates the layout through one of the inflate
 * overloads, which hand the new root to bind, or passes an already inflated root straight to bind.
 * bind resolves every required child by id and wraps the included grab-zone entry in its own
 * binding object. Only then does it build the instance, so a constructed object holds a non-null
 * reference in every field. getRoot returns the top-level ScrollView that the caller places on
 * screen.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;

/**
 * The constructor is private, so instances come only from bind, and every view reference is fixed
 * once it is built.
 */
public final class FragmentServicesBinding implements ViewBinding {
  /**
   * The layout's top-level view is kept private and is reached through getRoot, the one accessor
   * the ViewBinding interface declares.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout svcAacCredit;

  @NonNull
  public final LinearLayout svcCard;

  @NonNull
  public final LinearLayout svcDoor;

  @NonNull
  public final LinearLayout svcEvaluate;

  @NonNull
  public final TextView svcEvaluateBadge;

  @NonNull
  public final LinearLayout svcExam;

  @NonNull
  public final LinearLayout svcFix;

  /**
   * This field holds a nested binding rather than a raw view, because svcGrabZone is an included
   * layout whose own children are resolved by IncludeGrabZoneEntryBinding.
   */
  @NonNull
  public final IncludeGrabZoneEntryBinding svcGrabZone;

  @NonNull
  public final LinearLayout svcGrades;

  @NonNull
  public final TextView svcGradesSub;

  @NonNull
  public final LinearLayout svcLaborClub;

  @NonNull
  public final LinearLayout svcPlan;

  @NonNull
  public final TextView svcPlanSub;

  @NonNull
  public final LinearLayout svcPower;

  @NonNull
  public final LinearLayout svcTeacherRating;

  @NonNull
  public final LinearLayout svcTimetable;

  @NonNull
  public final LinearLayout svcZongce;

  private FragmentServicesBinding(@NonNull ScrollView rootView, @NonNull LinearLayout svcAacCredit,
      @NonNull LinearLayout svcCard, @NonNull LinearLayout svcDoor,
      @NonNull LinearLayout svcEvaluate, @NonNull TextView svcEvaluateBadge,
      @NonNull LinearLayout svcExam, @NonNull LinearLayout svcFix,
      @NonNull IncludeGrabZoneEntryBinding svcGrabZone, @NonNull LinearLayout svcGrades,
      @NonNull TextView svcGradesSub, @NonNull LinearLayout svcLaborClub,
      @NonNull LinearLayout svcPlan, @NonNull TextView svcPlanSub, @NonNull LinearLayout svcPower,
      @NonNull LinearLayout svcTeacherRating, @NonNull LinearLayout svcTimetable,
      @NonNull LinearLayout svcZongce) {
    this.rootView = rootView;
    this.svcAacCredit = svcAacCredit;
    this.svcCard = svcCard;
    this.svcDoor = svcDoor;
    this.svcEvaluate = svcEvaluate;
    this.svcEvaluateBadge = svcEvaluateBadge;
    this.svcExam = svcExam;
    this.svcFix = svcFix;
    this.svcGrabZone = svcGrabZone;
    this.svcGrades = svcGrades;
    this.svcGradesSub = svcGradesSub;
    this.svcLaborClub = svcLaborClub;
    this.svcPlan = svcPlan;
    this.svcPlanSub = svcPlanSub;
    this.svcPower = svcPower;
    this.svcTeacherRating = svcTeacherRating;
    this.svcTimetable = svcTimetable;
    this.svcZongce = svcZongce;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentServicesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached, so the
    // caller must add it to a view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentServicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root from its
    // layout attributes. attachToRoot stays false so the returned view is the inflated root
    // itself, which bind expects, rather than the parent.
    View root = inflater.inflate(R.layout.fragment_services, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentServicesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id in id before searching. On the first missing view, the break leaves
    // id naming that view. Lookups run in a fixed order and stop at the first miss, so only one
    // missing id is reported even if several are absent.
    missingId: {
      id = R.id.svcAacCredit;
      LinearLayout svcAacCredit = ViewBindings.findChildViewById(rootView, id);
      if (svcAacCredit == null) {
        break missingId;
      }

      id = R.id.svcCard;
      LinearLayout svcCard = ViewBindings.findChildViewById(rootView, id);
      if (svcCard == null) {
        break missingId;
      }

      id = R.id.svcDoor;
      LinearLayout svcDoor = ViewBindings.findChildViewById(rootView, id);
      if (svcDoor == null) {
        break missingId;
      }

      id = R.id.svcEvaluate;
      LinearLayout svcEvaluate = ViewBindings.findChildViewById(rootView, id);
      if (svcEvaluate == null) {
        break missingId;
      }

      id = R.id.svcEvaluateBadge;
      TextView svcEvaluateBadge = ViewBindings.findChildViewById(rootView, id);
      if (svcEvaluateBadge == null) {
        break missingId;
      }

      id = R.id.svcExam;
      LinearLayout svcExam = ViewBindings.findChildViewById(rootView, id);
      if (svcExam == null) {
        break missingId;
      }

      id = R.id.svcFix;
      LinearLayout svcFix = ViewBindings.findChildViewById(rootView, id);
      if (svcFix == null) {
        break missingId;
      }

      id = R.id.svcGrabZone;
      // The include is looked up as a plain View because the included layout decides its root
      // type. A missing include is reported like any other missing view, before the nested bind
      // runs.
      View svcGrabZone = ViewBindings.findChildViewById(rootView, id);
      if (svcGrabZone == null) {
        break missingId;
      }
      IncludeGrabZoneEntryBinding binding_svcGrabZone = IncludeGrabZoneEntryBinding.bind(svcGrabZone);

      id = R.id.svcGrades;
      LinearLayout svcGrades = ViewBindings.findChildViewById(rootView, id);
      if (svcGrades == null) {
        break missingId;
      }

      id = R.id.svcGradesSub;
      TextView svcGradesSub = ViewBindings.findChildViewById(rootView, id);
      if (svcGradesSub == null) {
        break missingId;
      }

      id = R.id.svcLaborClub;
      LinearLayout svcLaborClub = ViewBindings.findChildViewById(rootView, id);
      if (svcLaborClub == null) {
        break missingId;
      }

      id = R.id.svcPlan;
      LinearLayout svcPlan = ViewBindings.findChildViewById(rootView, id);
      if (svcPlan == null) {
        break missingId;
      }

      id = R.id.svcPlanSub;
      TextView svcPlanSub = ViewBindings.findChildViewById(rootView, id);
      if (svcPlanSub == null) {
        break missingId;
      }

      id = R.id.svcPower;
      LinearLayout svcPower = ViewBindings.findChildViewById(rootView, id);
      if (svcPower == null) {
        break missingId;
      }

      id = R.id.svcTeacherRating;
      LinearLayout svcTeacherRating = ViewBindings.findChildViewById(rootView, id);
      if (svcTeacherRating == null) {
        break missingId;
      }

      id = R.id.svcTimetable;
      LinearLayout svcTimetable = ViewBindings.findChildViewById(rootView, id);
      if (svcTimetable == null) {
        break missingId;
      }

      id = R.id.svcZongce;
      LinearLayout svcZongce = ViewBindings.findChildViewById(rootView, id);
      if (svcZongce == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a ScrollView; binding a view of another type
      // throws ClassCastException here.
      return new FragmentServicesBinding((ScrollView) rootView, svcAacCredit, svcCard, svcDoor,
          svcEvaluate, svcEvaluateBadge, svcExam, svcFix, binding_svcGrabZone, svcGrades,
          svcGradesSub, svcLaborClub, svcPlan, svcPlanSub, svcPower, svcTeacherRating,
          svcTimetable, svcZongce);
    }
    // This point is reached only through a break. getResourceName expands the numeric id to its
    // full package:type/name form so the message names the missing view; for example, an absent
    // svcPower yields a name ending in id/svcPower.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
