/*
 * Holds typed references to the controls of the dialog_filter layout: two buttons, six chip
 * groups, two text inputs, a spinner and three switches, all inside a ScrollView root. Callers get
 * an instance from inflate, which builds the tree and forwards its root to bind, or by calling
 * bind on an existing tree. bind checks each of the fourteen required children in order. It
 * constructs the object only if every one is present; otherwise it throws, naming the first
 * missing id. Reading or writing the controls' state is left to the caller; this class only stores
 * the references.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Dialog 布局的 ViewBinding：由 R.layout.dialog_filter 自动生成。
 * 持有 XML 中所有带 id 的 View 引用，省去每次写 findViewById 并自带类型安全。
 */
public final class DialogFilterBinding implements ViewBinding {
  /**
   * Unlike the other dialog bindings, the root here is a ScrollView; getRoot returns it with that
   * type, and bind casts to it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnApply;

  @NonNull
  public final MaterialButton btnReset;

  @NonNull
  public final ChipGroup cgCredit;

  @NonNull
  public final ChipGroup cgPriority;

  @NonNull
  public final ChipGroup cgRating;

  @NonNull
  public final ChipGroup cgTimeDay;

  @NonNull
  public final ChipGroup cgTimePeriod;

  @NonNull
  public final ChipGroup cgTimeWeeks;

  @NonNull
  public final TextInputEditText etCode;

  @NonNull
  public final TextInputEditText etTeacher;

  @NonNull
  public final Spinner spCampus;

  @NonNull
  public final MaterialSwitch switchAvoidConflicts;

  @NonNull
  public final MaterialSwitch switchExcluded;

  @NonNull
  public final MaterialSwitch switchPlanUnpassed;

  /**
   * Private and called only from bind once all fourteen views were found, so none of the final
   * fields can be null.
   */
  private DialogFilterBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnApply,
      @NonNull MaterialButton btnReset, @NonNull ChipGroup cgCredit, @NonNull ChipGroup cgPriority,
      @NonNull ChipGroup cgRating, @NonNull ChipGroup cgTimeDay, @NonNull ChipGroup cgTimePeriod,
      @NonNull ChipGroup cgTimeWeeks, @NonNull TextInputEditText etCode,
      @NonNull TextInputEditText etTeacher, @NonNull Spinner spCampus,
      @NonNull MaterialSwitch switchAvoidConflicts, @NonNull MaterialSwitch switchExcluded,
      @NonNull MaterialSwitch switchPlanUnpassed) {
    this.rootView = rootView;
    this.btnApply = btnApply;
    this.btnReset = btnReset;
    this.cgCredit = cgCredit;
    this.cgPriority = cgPriority;
    this.cgRating = cgRating;
    this.cgTimeDay = cgTimeDay;
    this.cgTimePeriod = cgTimePeriod;
    this.cgTimeWeeks = cgTimeWeeks;
    this.etCode = etCode;
    this.etTeacher = etTeacher;
    this.spCampus = spCampus;
    this.switchAvoidConflicts = switchAvoidConflicts;
    this.switchExcluded = switchExcluded;
    this.switchPlanUnpassed = switchPlanUnpassed;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFilterBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no layout params are generated for the root, so the caller must attach
    // the returned ScrollView itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it only uses parent to create layout params;
    // attaching is done separately below. Passing true for attachToParent with a null parent fails
    // at addView with NullPointerException.
    View root = inflater.inflate(R.layout.dialog_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFilterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id being sought in id before the lookup, and a null result breaks out
    // of the labelled block, leaving id on the first view that was not found. With fourteen
    // lookups in field order, a layout lacking both cg_rating and et_code reports cg_rating.
    missingId: {
      // The resource ids here use underscores, such as btn_apply, while the fields use camel case.
      // Only the argument order passed to the constructor ties each lookup to its field, so
      // swapping two views of the same type would still compile.
      id = R.id.btn_apply;
      MaterialButton btnApply = ViewBindings.findChildViewById(rootView, id);
      if (btnApply == null) {
        break missingId;
      }

      id = R.id.btn_reset;
      MaterialButton btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.cg_credit;
      ChipGroup cgCredit = ViewBindings.findChildViewById(rootView, id);
      if (cgCredit == null) {
        break missingId;
      }

      id = R.id.cg_priority;
      ChipGroup cgPriority = ViewBindings.findChildViewById(rootView, id);
      if (cgPriority == null) {
        break missingId;
      }

      id = R.id.cg_rating;
      ChipGroup cgRating = ViewBindings.findChildViewById(rootView, id);
      if (cgRating == null) {
        break missingId;
      }

      id = R.id.cg_time_day;
      ChipGroup cgTimeDay = ViewBindings.findChildViewById(rootView, id);
      if (cgTimeDay == null) {
        break missingId;
      }

      id = R.id.cg_time_period;
      ChipGroup cgTimePeriod = ViewBindings.findChildViewById(rootView, id);
      if (cgTimePeriod == null) {
        break missingId;
      }

      id = R.id.cg_time_weeks;
      ChipGroup cgTimeWeeks = ViewBindings.findChildViewById(rootView, id);
      if (cgTimeWeeks == null) {
        break missingId;
      }

      id = R.id.et_code;
      TextInputEditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.et_teacher;
      TextInputEditText etTeacher = ViewBindings.findChildViewById(rootView, id);
      if (etTeacher == null) {
        break missingId;
      }

      id = R.id.sp_campus;
      Spinner spCampus = ViewBindings.findChildViewById(rootView, id);
      if (spCampus == null) {
        break missingId;
      }

      id = R.id.switch_avoid_conflicts;
      MaterialSwitch switchAvoidConflicts = ViewBindings.findChildViewById(rootView, id);
      if (switchAvoidConflicts == null) {
        break missingId;
      }

      id = R.id.switch_excluded;
      MaterialSwitch switchExcluded = ViewBindings.findChildViewById(rootView, id);
      if (switchExcluded == null) {
        break missingId;
      }

      id = R.id.switch_plan_unpassed;
      MaterialSwitch switchPlanUnpassed = ViewBindings.findChildViewById(rootView, id);
      if (switchPlanUnpassed == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed. The cast assumes the layout's root is a
      // ScrollView and throws ClassCastException otherwise.
      return new DialogFilterBinding((ScrollView) rootView, btnApply, btnReset, cgCredit,
          cgPriority, cgRating, cgTimeDay, cgTimePeriod, cgTimeWeeks, etCode, etTeacher, spCampus,
          switchAvoidConflicts, switchExcluded, switchPlanUnpassed);
    }
    // getResourceName gives a name of the form package:id/entry for the failing id, for example
    // one ending in id/sp_campus, so the exception message names the XML entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
