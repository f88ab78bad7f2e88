/*
 * Binds the views of the fragment_grab_zone layout to typed, final fields so callers can reach
 * each control without looking up ids themselves. Both inflate overloads build the view tree and
 * then hand the root to bind. Bind finds every required child by id, stops at the first one that
 * is absent and reports its resource name, and otherwise passes all the found views to the private
 * constructor. The constructor stores them unchanged, and getRoot exposes the ScrollView at the
 * top so a fragment can return it as its content view.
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
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Instances exist only through bind, directly or via inflate, so every public field holds a view
 * that was found under the same root.
 */
public final class FragmentGrabZoneBinding implements ViewBinding {
    /**
     * Set from the view passed to bind after it is cast to ScrollView, so a layout whose top
     * element is another class fails with a ClassCastException there.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Every public field is final and NonNull because bind either finds all of the views or
     * throws, and the object is never built with a gap.
     */
    @NonNull
    public final MaterialButton btnGrabUnlock;

    @NonNull
    public final LinearLayout grabHeroCard;

    /**
     * Declared as plain View, so callers get only the base View API here unless they cast it to a
     * narrower type themselves.
     */
    @NonNull
    public final View grabHeroPulse;

    @NonNull
    public final LinearLayout grabLockCard;

    @NonNull
    public final LinearLayout grabTipBar;

    @NonNull
    public final ImageView grabTipIcon;

    @NonNull
    public final TextView svcGrabChipPage;

    @NonNull
    public final MaterialToolbar toolbarGrabZone;

    @NonNull
    public final TextView tvGrabCountdown;

    @NonNull
    public final TextView tvGrabCountdownMeta;

    @NonNull
    public final TextView tvGrabHeroEyebrow;

    @NonNull
    public final TextView tvGrabHeroSub;

    @NonNull
    public final TextView tvGrabHeroTitle;

    @NonNull
    public final TextView tvGrabZoneTip;

    @NonNull
    public final TextView tvHeroCartCount;

    @NonNull
    public final TextView tvHeroPlanState;

    @NonNull
    public final TextView tvHeroProgressState;

    @NonNull
    public final TextView tvToolMeta;

    @NonNull
    public final LinearLayout zoneAdminConsole;

    @NonNull
    public final LinearLayout zoneCart;

    @NonNull
    public final TextView zoneCartPill;

    @NonNull
    public final TextView zoneCartSub;

    @NonNull
    public final LinearLayout zoneChipBox;

    /**
     * Also typed as plain View, like grabHeroPulse; its class in the layout is not checked beyond
     * View.
     */
    @NonNull
    public final View zoneChipDot;

    @NonNull
    public final LinearLayout zoneCourses;

    @NonNull
    public final LinearLayout zoneGrabPlan;

    @NonNull
    public final TextView zonePlanPill;

    @NonNull
    public final LinearLayout zoneProgress;

    @NonNull
    public final TextView zoneProgressPill;

    @NonNull
    public final TextView zoneProgressSub;

    @NonNull
    public final MaterialCardView zoneToolCard;

    /**
     * Private so that nothing can build a binding without the lookup checks in bind; the parameter
     * order must match the argument order in the call inside bind.
     */
    private FragmentGrabZoneBinding(@NonNull ScrollView rootView,
            @NonNull MaterialButton btnGrabUnlock, @NonNull LinearLayout grabHeroCard,
            @NonNull View grabHeroPulse, @NonNull LinearLayout grabLockCard,
            @NonNull LinearLayout grabTipBar, @NonNull ImageView grabTipIcon,
            @NonNull TextView svcGrabChipPage, @NonNull MaterialToolbar toolbarGrabZone,
            @NonNull TextView tvGrabCountdown, @NonNull TextView tvGrabCountdownMeta,
            @NonNull TextView tvGrabHeroEyebrow, @NonNull TextView tvGrabHeroSub,
            @NonNull TextView tvGrabHeroTitle, @NonNull TextView tvGrabZoneTip,
            @NonNull TextView tvHeroCartCount, @NonNull TextView tvHeroPlanState,
            @NonNull TextView tvHeroProgressState, @NonNull TextView tvToolMeta,
            @NonNull LinearLayout zoneAdminConsole, @NonNull LinearLayout zoneCart,
            @NonNull TextView zoneCartPill, @NonNull TextView zoneCartSub,
            @NonNull LinearLayout zoneChipBox, @NonNull View zoneChipDot,
            @NonNull LinearLayout zoneCourses, @NonNull LinearLayout zoneGrabPlan,
            @NonNull TextView zonePlanPill, @NonNull LinearLayout zoneProgress,
            @NonNull TextView zoneProgressPill, @NonNull TextView zoneProgressSub,
            @NonNull MaterialCardView zoneToolCard) {
        // Each assignment keeps a reference to the live view in the hierarchy, so changes made
        // through a field show up on screen.
        this.rootView = rootView;
        this.btnGrabUnlock = btnGrabUnlock;
        this.grabHeroCard = grabHeroCard;
        this.grabHeroPulse = grabHeroPulse;
        this.grabLockCard = grabLockCard;
        this.grabTipBar = grabTipBar;
        this.grabTipIcon = grabTipIcon;
        this.svcGrabChipPage = svcGrabChipPage;
        this.toolbarGrabZone = toolbarGrabZone;
        this.tvGrabCountdown = tvGrabCountdown;
        this.tvGrabCountdownMeta = tvGrabCountdownMeta;
        this.tvGrabHeroEyebrow = tvGrabHeroEyebrow;
        this.tvGrabHeroSub = tvGrabHeroSub;
        this.tvGrabHeroTitle = tvGrabHeroTitle;
        this.tvGrabZoneTip = tvGrabZoneTip;
        this.tvHeroCartCount = tvHeroCartCount;
        this.tvHeroPlanState = tvHeroPlanState;
        this.tvHeroProgressState = tvHeroProgressState;
        this.tvToolMeta = tvToolMeta;
        this.zoneAdminConsole = zoneAdminConsole;
        this.zoneCart = zoneCart;
        this.zoneCartPill = zoneCartPill;
        this.zoneCartSub = zoneCartSub;
        this.zoneChipBox = zoneChipBox;
        this.zoneChipDot = zoneChipDot;
        this.zoneCourses = zoneCourses;
        this.zoneGrabPlan = zoneGrabPlan;
        this.zonePlanPill = zonePlanPill;
        this.zoneProgress = zoneProgress;
        this.zoneProgressPill = zoneProgressPill;
        this.zoneProgressSub = zoneProgressSub;
        this.zoneToolCard = zoneToolCard;
    }

    /**
     * Meets the ViewBinding contract with the narrower ScrollView type, so callers need no cast to
     * use scroll methods.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root is inflated without a parent's layout parameters and is left
     * detached, for cases such as a fragment view that the caller attaches itself.
     */
    @NonNull
    public static FragmentGrabZoneBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because the code calls parent.addView
     * without a check.
     */
    @NonNull
    public static FragmentGrabZoneBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToParent always false, because LayoutInflater.inflate returns the
        // parent rather than the layout root when it attaches; passing parent still lets the root
        // pick up the parent's layout parameters.
        View root = inflater.inflate(R.layout.fragment_grab_zone, parent, false);
        // The manual addView keeps root as the layout's own top view, which is what bind and the
        // ScrollView cast need.
        if (attachToParent) {
            parent.addView(root);
        }
        // Inflation and lookup are separate steps, so the same checks also run when a caller
        // already holds an inflated view and calls bind directly.
        return bind(root);
    }

    /**
     * Returns a filled binding or throws, never null, and every lookup runs against the rootView
     * passed in, so a view from a different layout fails at the first id it lacks.
     */
    @NonNull
    public static FragmentGrabZoneBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so that, after a break, it still holds the id of the
        // lookup that failed.
        int id;
        // Each break leaves this block and skips the return, so reaching the code after the block
        // means exactly one lookup came back null.
        missingId: {
            // The id is stored before each lookup; this is what lets the error message name the
            // right view.
            id = R.id.btnGrabUnlock;
            // The generic return of findChildViewById takes its type from the variable, so a view
            // whose class in the layout does not match raises a ClassCastException here rather
            // than being reported as missing.
            MaterialButton btnGrabUnlock = ViewBindings.findChildViewById(rootView, id);
            // Checks run in the order written, so the first absent id wins; if both grabTipBar and
            // zoneCart are absent, the message names grabTipBar because it is checked earlier.
            if (btnGrabUnlock == null) {
                break missingId;
            }

            id = R.id.grabHeroCard;
            LinearLayout grabHeroCard = ViewBindings.findChildViewById(rootView, id);
            if (grabHeroCard == null) {
                break missingId;
            }

            id = R.id.grabHeroPulse;
            View grabHeroPulse = ViewBindings.findChildViewById(rootView, id);
            if (grabHeroPulse == null) {
                break missingId;
            }

            id = R.id.grabLockCard;
            LinearLayout grabLockCard = ViewBindings.findChildViewById(rootView, id);
            if (grabLockCard == null) {
                break missingId;
            }

            id = R.id.grabTipBar;
            LinearLayout grabTipBar = ViewBindings.findChildViewById(rootView, id);
            if (grabTipBar == null) {
                break missingId;
            }

            id = R.id.grabTipIcon;
            ImageView grabTipIcon = ViewBindings.findChildViewById(rootView, id);
            if (grabTipIcon == null) {
                break missingId;
            }

            id = R.id.svcGrabChipPage;
            TextView svcGrabChipPage = ViewBindings.findChildViewById(rootView, id);
            if (svcGrabChipPage == null) {
                break missingId;
            }

            // A toolbar whose class in the layout is not a MaterialToolbar fails at this
            // assignment, even though the id is present.
            id = R.id.toolbarGrabZone;
            MaterialToolbar toolbarGrabZone = ViewBindings.findChildViewById(rootView, id);
            if (toolbarGrabZone == null) {
                break missingId;
            }

            id = R.id.tvGrabCountdown;
            TextView tvGrabCountdown = ViewBindings.findChildViewById(rootView, id);
            if (tvGrabCountdown == null) {
                break missingId;
            }

            id = R.id.tvGrabCountdownMeta;
            TextView tvGrabCountdownMeta = ViewBindings.findChildViewById(rootView, id);
            if (tvGrabCountdownMeta == null) {
                break missingId;
            }

            id = R.id.tvGrabHeroEyebrow;
            TextView tvGrabHeroEyebrow = ViewBindings.findChildViewById(rootView, id);
            if (tvGrabHeroEyebrow == null) {
                break missingId;
            }

            id = R.id.tvGrabHeroSub;
            TextView tvGrabHeroSub = ViewBindings.findChildViewById(rootView, id);
            if (tvGrabHeroSub == null) {
                break missingId;
            }

            id = R.id.tvGrabHeroTitle;
            TextView tvGrabHeroTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvGrabHeroTitle == null) {
                break missingId;
            }

            id = R.id.tvGrabZoneTip;
            TextView tvGrabZoneTip = ViewBindings.findChildViewById(rootView, id);
            if (tvGrabZoneTip == null) {
                break missingId;
            }

            id = R.id.tvHeroCartCount;
            TextView tvHeroCartCount = ViewBindings.findChildViewById(rootView, id);
            if (tvHeroCartCount == null) {
                break missingId;
            }

            id = R.id.tvHeroPlanState;
            TextView tvHeroPlanState = ViewBindings.findChildViewById(rootView, id);
            if (tvHeroPlanState == null) {
                break missingId;
            }

            id = R.id.tvHeroProgressState;
            TextView tvHeroProgressState = ViewBindings.findChildViewById(rootView, id);
            if (tvHeroProgressState == null) {
                break missingId;
            }

            id = R.id.tvToolMeta;
            TextView tvToolMeta = ViewBindings.findChildViewById(rootView, id);
            if (tvToolMeta == null) {
                break missingId;
            }

            id = R.id.zoneAdminConsole;
            LinearLayout zoneAdminConsole = ViewBindings.findChildViewById(rootView, id);
            if (zoneAdminConsole == null) {
                break missingId;
            }

            id = R.id.zoneCart;
            LinearLayout zoneCart = ViewBindings.findChildViewById(rootView, id);
            if (zoneCart == null) {
                break missingId;
            }

            id = R.id.zoneCartPill;
            TextView zoneCartPill = ViewBindings.findChildViewById(rootView, id);
            if (zoneCartPill == null) {
                break missingId;
            }

            id = R.id.zoneCartSub;
            TextView zoneCartSub = ViewBindings.findChildViewById(rootView, id);
            if (zoneCartSub == null) {
                break missingId;
            }

            id = R.id.zoneChipBox;
            LinearLayout zoneChipBox = ViewBindings.findChildViewById(rootView, id);
            if (zoneChipBox == null) {
                break missingId;
            }

            id = R.id.zoneChipDot;
            View zoneChipDot = ViewBindings.findChildViewById(rootView, id);
            if (zoneChipDot == null) {
                break missingId;
            }

            id = R.id.zoneCourses;
            LinearLayout zoneCourses = ViewBindings.findChildViewById(rootView, id);
            if (zoneCourses == null) {
                break missingId;
            }

            id = R.id.zoneGrabPlan;
            LinearLayout zoneGrabPlan = ViewBindings.findChildViewById(rootView, id);
            if (zoneGrabPlan == null) {
                break missingId;
            }

            id = R.id.zonePlanPill;
            TextView zonePlanPill = ViewBindings.findChildViewById(rootView, id);
            if (zonePlanPill == null) {
                break missingId;
            }

            id = R.id.zoneProgress;
            LinearLayout zoneProgress = ViewBindings.findChildViewById(rootView, id);
            if (zoneProgress == null) {
                break missingId;
            }

            id = R.id.zoneProgressPill;
            TextView zoneProgressPill = ViewBindings.findChildViewById(rootView, id);
            if (zoneProgressPill == null) {
                break missingId;
            }

            id = R.id.zoneProgressSub;
            TextView zoneProgressSub = ViewBindings.findChildViewById(rootView, id);
            if (zoneProgressSub == null) {
                break missingId;
            }

            // This is the last lookup, so it runs only when every earlier id was found; if it
            // fails, the message names zoneToolCard.
            id = R.id.zoneToolCard;
            MaterialCardView zoneToolCard = ViewBindings.findChildViewById(rootView, id);
            if (zoneToolCard == null) {
                break missingId;
            }

            // Reached only when all of the lookups succeeded; the cast assumes the layout's top
            // element is a ScrollView.
            return new FragmentGrabZoneBinding((ScrollView) rootView, btnGrabUnlock, grabHeroCard,
                    grabHeroPulse, grabLockCard, grabTipBar, grabTipIcon, svcGrabChipPage,
                    toolbarGrabZone, tvGrabCountdown, tvGrabCountdownMeta, tvGrabHeroEyebrow,
                    tvGrabHeroSub, tvGrabHeroTitle, tvGrabZoneTip, tvHeroCartCount,
                    tvHeroPlanState, tvHeroProgressState, tvToolMeta, zoneAdminConsole, zoneCart,
                    zoneCartPill, zoneCartSub, zoneChipBox, zoneChipDot, zoneCourses, zoneGrabPlan,
                    zonePlanPill, zoneProgress, zoneProgressPill, zoneProgressSub, zoneToolCard);
        }
        // getResourceName gives the full name rather than the bare integer, in the form
        // "com.peldalia.qiangke:id/grabTipBar". This makes the error point at the layout entry that
        // is missing.
        String missingId = rootView.getResources().getResourceName(id);
        // A NullPointerException is thrown rather than returning null, which keeps the NonNull
        // return of bind true; if grabTipBar were absent, the message would end with the full name
        // shown in the comment above.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
