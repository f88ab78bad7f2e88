/*
 * Binds the views of the activity_grab_plan layout to typed fields so callers can reach them
 * without lookups. Either inflate overload inflates the layout and passes its root to bind, and a
 * caller that already holds the view tree can call bind directly. bind looks up each required id
 * in a fixed order and stops at the first absent one by throwing through missing. Only after every
 * lookup succeeds does it call the private constructor, so no public field of a returned binding
 * is null.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * The constructor is private, so instances come only from bind; all fields are final, so a binding
 * keeps pointing at the views found when it was made.
 */
public final class ActivityGrabPlanBinding implements ViewBinding {
    /**
     * Root of the layout, held privately and returned by getRoot with its concrete LinearLayout
     * type.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton btnArm;

    @NonNull
    public final ImageView btnBack;

    @NonNull
    public final MaterialButton btnCancelArm;

    @NonNull
    public final MaterialButton btnPickTime;

    @NonNull
    public final MaterialCardView cardParams;

    @NonNull
    public final RecyclerView rvPlan;

    @NonNull
    public final TextView tvArmStatus;

    @NonNull
    public final TextView tvGrabMode;

    @NonNull
    public final TextView tvGrabTime;

    @NonNull
    public final TextView tvParams;

    @NonNull
    public final TextView tvPlanEmpty;

    @NonNull
    public final TextView tvPlanHint;

    @NonNull
    public final TextView tvRunLog;

    private ActivityGrabPlanBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton btnArm,
            @NonNull ImageView btnBack,
            @NonNull MaterialButton btnCancelArm,
            @NonNull MaterialButton btnPickTime,
            @NonNull MaterialCardView cardParams,
            @NonNull RecyclerView rvPlan,
            @NonNull TextView tvArmStatus,
            @NonNull TextView tvGrabMode,
            @NonNull TextView tvGrabTime,
            @NonNull TextView tvParams,
            @NonNull TextView tvPlanEmpty,
            @NonNull TextView tvPlanHint,
            @NonNull TextView tvRunLog) {
        this.rootView = rootView;
        this.btnArm = btnArm;
        this.btnBack = btnBack;
        this.btnCancelArm = btnCancelArm;
        this.btnPickTime = btnPickTime;
        this.cardParams = cardParams;
        this.rvPlan = rvPlan;
        this.tvArmStatus = tvArmStatus;
        this.tvGrabMode = tvGrabMode;
        this.tvGrabTime = tvGrabTime;
        this.tvParams = tvParams;
        this.tvPlanEmpty = tvPlanEmpty;
        this.tvPlanHint = tvPlanHint;
        this.tvRunLog = tvRunLog;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent, so the root's layout_* attributes from the XML are not applied against
     * any container and nothing is attached.
     */
    @NonNull
    public static ActivityGrabPlanBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityGrabPlanBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attach false even when the caller asks to attach, then adds the view by
        // hand; when asked to attach, LayoutInflater returns the parent rather than the layout
        // root, and bind must receive the layout root.
        View view = inflater.inflate(R.layout.activity_grab_plan, parent, false);
        // parent must be non-null whenever attachToParent is true, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Each lookup uses ViewBindings.findChildViewById, which searches below rootView but not
     * rootView itself. Its generic result is cast on assignment, so a view of another class under
     * a matching id throws ClassCastException instead of yielding null.
     */
    @NonNull
    public static ActivityGrabPlanBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.btn_arm;
        MaterialButton btnArm = ViewBindings.findChildViewById(rootView, id);
        // Lookups run in field order and stop at the first gap: with both btn_arm and tv_run_log
        // absent, the exception names only btn_arm.
        if (btnArm == null) return missing(rootView, id);

        id = R.id.btn_back;
        ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
        if (btnBack == null) return missing(rootView, id);

        id = R.id.btn_cancel_arm;
        MaterialButton btnCancelArm = ViewBindings.findChildViewById(rootView, id);
        if (btnCancelArm == null) return missing(rootView, id);

        id = R.id.btn_pick_time;
        MaterialButton btnPickTime = ViewBindings.findChildViewById(rootView, id);
        if (btnPickTime == null) return missing(rootView, id);

        id = R.id.card_params;
        MaterialCardView cardParams = ViewBindings.findChildViewById(rootView, id);
        if (cardParams == null) return missing(rootView, id);

        id = R.id.rv_plan;
        RecyclerView rvPlan = ViewBindings.findChildViewById(rootView, id);
        if (rvPlan == null) return missing(rootView, id);

        id = R.id.tv_arm_status;
        TextView tvArmStatus = ViewBindings.findChildViewById(rootView, id);
        if (tvArmStatus == null) return missing(rootView, id);

        id = R.id.tv_grab_mode;
        TextView tvGrabMode = ViewBindings.findChildViewById(rootView, id);
        if (tvGrabMode == null) return missing(rootView, id);

        id = R.id.tv_grab_time;
        TextView tvGrabTime = ViewBindings.findChildViewById(rootView, id);
        if (tvGrabTime == null) return missing(rootView, id);

        id = R.id.tv_params;
        TextView tvParams = ViewBindings.findChildViewById(rootView, id);
        if (tvParams == null) return missing(rootView, id);

        id = R.id.tv_plan_empty;
        TextView tvPlanEmpty = ViewBindings.findChildViewById(rootView, id);
        if (tvPlanEmpty == null) return missing(rootView, id);

        id = R.id.tv_plan_hint;
        TextView tvPlanHint = ViewBindings.findChildViewById(rootView, id);
        if (tvPlanHint == null) return missing(rootView, id);

        id = R.id.tv_run_log;
        TextView tvRunLog = ViewBindings.findChildViewById(rootView, id);
        if (tvRunLog == null) return missing(rootView, id);

        // Reached only after all thirteen lookups succeed; a root that is not a LinearLayout fails
        // here with ClassCastException.
        return new ActivityGrabPlanBinding((LinearLayout) rootView,
                btnArm, btnBack, btnCancelArm, btnPickTime, cardParams,
                rvPlan, tvArmStatus, tvGrabMode, tvGrabTime, tvParams,
                tvPlanEmpty, tvPlanHint, tvRunLog);
    }

    /**
     * The binding return type lets bind write return missing(...) in one statement; the method
     * itself never returns, because it always throws.
     */
    @NonNull
    private static ActivityGrabPlanBinding missing(@NonNull View rootView, int id) {
        // getResourceName yields the full package:type/entry form of the id, so the message
        // identifies the exact view absent from the layout.
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
