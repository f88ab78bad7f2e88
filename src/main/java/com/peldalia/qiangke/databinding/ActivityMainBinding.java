/*
 * Binds the views of the activity_main layout, whose root is a FrameLayout, to typed public
 * fields. Either inflate overload inflates the layout and passes its root to bind, and bind can
 * also be called on a tree the caller already has. bind mixes two kinds of lookup. Required views
 * end binding with a NullPointerException naming the first absent id, while btn_fab and every fab_
 * id are stored as null when absent. The private constructor runs only after every required lookup
 * passes, so non-null fields can be used directly but the nullable ones need a check first.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Holds only final references set once in the private constructor; nothing here updates them if
 * the view tree changes later.
 */
public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final com.google.android.material.bottomnavigation.BottomNavigationView bottomNav;

    /**
     * Null when bind finds no btn_fab view under the root; unlike the required fields, its absence
     * does not stop binding, so every use must check it.
     */
    @Nullable
    public final FrameLayout btnFab;

    @NonNull
    public final AppCompatButton btnLogin;

    @NonNull
    public final MaterialButton btnNetworkSettings;

    @NonNull
    public final CheckBox cbNotice;

    @NonNull
    public final CheckBox cbRemember;

    @NonNull
    public final TextInputEditText etPassword;

    @NonNull
    public final TextInputEditText etStudentId;

    @NonNull
    public final TextInputEditText etVpnPassword;

    /**
     * This field and every fab_ field after it, through fabScrim, follow the same rule as btnFab.
     * Each is looked up on its own, so any subset of them can be null at once, for example
     * fabContainer present with fabBadge missing.
     */
    @Nullable
    public final FrameLayout fabBadge;

    @Nullable
    public final ImageView fabBadgeIcon;

    @Nullable
    public final FrameLayout fabContainer;

    @Nullable
    public final ImageView fabIcon;

    @Nullable
    public final ImageView fabIconHome;

    @Nullable
    public final ImageView fabIconMe;

    @Nullable
    public final ImageView fabIconSv;

    @Nullable
    public final ImageView fabIconTt;

    @Nullable
    public final FrameLayout fabItemHome;

    @Nullable
    public final FrameLayout fabItemMe;

    @Nullable
    public final FrameLayout fabItemSv;

    @Nullable
    public final FrameLayout fabItemTt;

    @Nullable
    public final TextView fabLabelHome;

    @Nullable
    public final TextView fabLabelMe;

    @Nullable
    public final TextView fabLabelSv;

    @Nullable
    public final TextView fabLabelTt;

    @Nullable
    public final View fabScrim;

    /**
     * From here the fields are required again, matching the checked lookups that resume in bind
     * after the optional block.
     */
    @NonNull
    public final ScrollView layoutLoginOverlay;

    @NonNull
    public final LinearLayout layoutVpnSettings;

    @NonNull
    public final FragmentContainerView navHostFragment;

    @NonNull
    public final TextInputLayout tilPassword;

    @NonNull
    public final TextInputLayout tilStudentId;

    @NonNull
    public final TextInputLayout tilVpnPassword;

    @NonNull
    public final TextView tvLoginVersion;

    @NonNull
    public final TextView tvOpenNotice;

    /**
     * Accepts null only for the parameters marked Nullable; it checks nothing itself and relies on
     * bind to have found every required view.
     */
    private ActivityMainBinding(@NonNull FrameLayout rootView,
            @NonNull com.google.android.material.bottomnavigation.BottomNavigationView bottomNav,
            @Nullable FrameLayout btnFab,
            @NonNull AppCompatButton btnLogin,
            @NonNull MaterialButton btnNetworkSettings,
            @NonNull CheckBox cbNotice,
            @NonNull CheckBox cbRemember,
            @NonNull TextInputEditText etPassword,
            @NonNull TextInputEditText etStudentId,
            @NonNull TextInputEditText etVpnPassword,
            @Nullable FrameLayout fabBadge,
            @Nullable ImageView fabBadgeIcon,
            @Nullable FrameLayout fabContainer,
            @Nullable ImageView fabIcon,
            @Nullable ImageView fabIconHome,
            @Nullable ImageView fabIconMe,
            @Nullable ImageView fabIconSv,
            @Nullable ImageView fabIconTt,
            @Nullable FrameLayout fabItemHome,
            @Nullable FrameLayout fabItemMe,
            @Nullable FrameLayout fabItemSv,
            @Nullable FrameLayout fabItemTt,
            @Nullable TextView fabLabelHome,
            @Nullable TextView fabLabelMe,
            @Nullable TextView fabLabelSv,
            @Nullable TextView fabLabelTt,
            @Nullable View fabScrim,
            @NonNull ScrollView layoutLoginOverlay,
            @NonNull LinearLayout layoutVpnSettings,
            @NonNull FragmentContainerView navHostFragment,
            @NonNull TextInputLayout tilPassword,
            @NonNull TextInputLayout tilStudentId,
            @NonNull TextInputLayout tilVpnPassword,
            @NonNull TextView tvLoginVersion,
            @NonNull TextView tvOpenNotice) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.btnFab = btnFab;
        this.btnLogin = btnLogin;
        this.btnNetworkSettings = btnNetworkSettings;
        this.cbNotice = cbNotice;
        this.cbRemember = cbRemember;
        this.etPassword = etPassword;
        this.etStudentId = etStudentId;
        this.etVpnPassword = etVpnPassword;
        this.fabBadge = fabBadge;
        this.fabBadgeIcon = fabBadgeIcon;
        this.fabContainer = fabContainer;
        this.fabIcon = fabIcon;
        this.fabIconHome = fabIconHome;
        this.fabIconMe = fabIconMe;
        this.fabIconSv = fabIconSv;
        this.fabIconTt = fabIconTt;
        this.fabItemHome = fabItemHome;
        this.fabItemMe = fabItemMe;
        this.fabItemSv = fabItemSv;
        this.fabItemTt = fabItemTt;
        this.fabLabelHome = fabLabelHome;
        this.fabLabelMe = fabLabelMe;
        this.fabLabelSv = fabLabelSv;
        this.fabLabelTt = fabLabelTt;
        this.fabScrim = fabScrim;
        this.layoutLoginOverlay = layoutLoginOverlay;
        this.layoutVpnSettings = layoutVpnSettings;
        this.navHostFragment = navHostFragment;
        this.tilPassword = tilPassword;
        this.tilStudentId = tilStudentId;
        this.tilVpnPassword = tilVpnPassword;
        this.tvLoginVersion = tvLoginVersion;
        this.tvOpenNotice = tvOpenNotice;
    }

    /**
     * Returns the FrameLayout root that bind received.
     */
    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Convenience form with no parent, so the root's layout_* attributes are not resolved against
     * a container.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attach false here keeps the return value the layout root; asking LayoutInflater to
        // attach would return parent instead, and bind would then search the wrong tree.
        View view = inflater.inflate(R.layout.activity_main, parent, false);
        // Attaching by hand requires a non-null parent; with attachToParent true and parent null,
        // addView is called on null.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Every lookup goes through ViewBindings.findChildViewById, which searches the descendants of
     * rootView but not rootView itself. The generic result is cast on assignment, so a view of a
     * different class under a looked-up id throws ClassCastException, even for the optional
     * fields.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // Required lookups keep their id in one variable so the failure branch can report exactly
        // the id that was not found.
        id = R.id.bottom_nav;
        com.google.android.material.bottomnavigation.BottomNavigationView bottomNav = ViewBindings
                .findChildViewById(rootView, id);
        // Checks run top to bottom and the first absent required id ends binding: with bottom_nav
        // and tv_open_notice both missing, only bottom_nav appears in the message.
        if (bottomNav == null) return missing(rootView, id);

        // Optional view: may be null
        FrameLayout btnFab = ViewBindings.findChildViewById(rootView, R.id.btn_fab);

        id = R.id.btnLogin;
        AppCompatButton btnLogin = ViewBindings.findChildViewById(rootView, id);
        if (btnLogin == null) return missing(rootView, id);

        id = R.id.btnNetworkSettings;
        MaterialButton btnNetworkSettings = ViewBindings.findChildViewById(rootView, id);
        if (btnNetworkSettings == null) return missing(rootView, id);

        id = R.id.cbNotice;
        CheckBox cbNotice = ViewBindings.findChildViewById(rootView, id);
        if (cbNotice == null) return missing(rootView, id);

        id = R.id.cbRemember;
        CheckBox cbRemember = ViewBindings.findChildViewById(rootView, id);
        if (cbRemember == null) return missing(rootView, id);

        id = R.id.etPassword;
        TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
        if (etPassword == null) return missing(rootView, id);

        id = R.id.etStudentId;
        TextInputEditText etStudentId = ViewBindings.findChildViewById(rootView, id);
        if (etStudentId == null) return missing(rootView, id);

        id = R.id.etVpnPassword;
        TextInputEditText etVpnPassword = ViewBindings.findChildViewById(rootView, id);
        if (etVpnPassword == null) return missing(rootView, id);

        // Optional views: may be null
        FrameLayout fabBadge = ViewBindings.findChildViewById(rootView, R.id.fab_badge);
        ImageView fabBadgeIcon = ViewBindings.findChildViewById(rootView, R.id.fab_badge_icon);
        FrameLayout fabContainer = ViewBindings.findChildViewById(rootView, R.id.fab_container);
        ImageView fabIcon = ViewBindings.findChildViewById(rootView, R.id.fab_icon);
        ImageView fabIconHome = ViewBindings.findChildViewById(rootView, R.id.fab_icon_home);
        ImageView fabIconMe = ViewBindings.findChildViewById(rootView, R.id.fab_icon_me);
        ImageView fabIconSv = ViewBindings.findChildViewById(rootView, R.id.fab_icon_sv);
        ImageView fabIconTt = ViewBindings.findChildViewById(rootView, R.id.fab_icon_tt);
        FrameLayout fabItemHome = ViewBindings.findChildViewById(rootView, R.id.fab_item_home);
        FrameLayout fabItemMe = ViewBindings.findChildViewById(rootView, R.id.fab_item_me);
        FrameLayout fabItemSv = ViewBindings.findChildViewById(rootView, R.id.fab_item_sv);
        FrameLayout fabItemTt = ViewBindings.findChildViewById(rootView, R.id.fab_item_tt);
        TextView fabLabelHome = ViewBindings.findChildViewById(rootView, R.id.fab_label_home);
        TextView fabLabelMe = ViewBindings.findChildViewById(rootView, R.id.fab_label_me);
        TextView fabLabelSv = ViewBindings.findChildViewById(rootView, R.id.fab_label_sv);
        TextView fabLabelTt = ViewBindings.findChildViewById(rootView, R.id.fab_label_tt);
        View fabScrim = ViewBindings.findChildViewById(rootView, R.id.fab_scrim);

        // A missing optional view above never reaches missing, so binding can succeed with all
        // eighteen optional fields null as long as every required view is present.
        id = R.id.layoutLoginOverlay;
        ScrollView layoutLoginOverlay = ViewBindings.findChildViewById(rootView, id);
        if (layoutLoginOverlay == null) return missing(rootView, id);

        id = R.id.layoutVpnSettings;
        LinearLayout layoutVpnSettings = ViewBindings.findChildViewById(rootView, id);
        if (layoutVpnSettings == null) return missing(rootView, id);

        id = R.id.nav_host_fragment;
        FragmentContainerView navHostFragment = ViewBindings.findChildViewById(rootView, id);
        if (navHostFragment == null) return missing(rootView, id);

        id = R.id.tilPassword;
        TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
        if (tilPassword == null) return missing(rootView, id);

        id = R.id.tilStudentId;
        TextInputLayout tilStudentId = ViewBindings.findChildViewById(rootView, id);
        if (tilStudentId == null) return missing(rootView, id);

        id = R.id.tilVpnPassword;
        TextInputLayout tilVpnPassword = ViewBindings.findChildViewById(rootView, id);
        if (tilVpnPassword == null) return missing(rootView, id);

        id = R.id.tvLoginVersion;
        TextView tvLoginVersion = ViewBindings.findChildViewById(rootView, id);
        if (tvLoginVersion == null) return missing(rootView, id);

        id = R.id.tv_open_notice;
        TextView tvOpenNotice = ViewBindings.findChildViewById(rootView, id);
        if (tvOpenNotice == null) return missing(rootView, id);

        // Arguments must follow the constructor's parameter order exactly. Many neighbours share a
        // type, such as the FrameLayout and ImageView groups, so swapping two would compile and
        // silently bind the wrong views. The root cast throws ClassCastException if the layout
        // root is not a FrameLayout.
        return new ActivityMainBinding((FrameLayout) rootView,
                bottomNav, btnFab, btnLogin, btnNetworkSettings,
                cbNotice, cbRemember, etPassword, etStudentId, etVpnPassword,
                fabBadge, fabBadgeIcon, fabContainer, fabIcon, fabIconHome,
                fabIconMe, fabIconSv, fabIconTt, fabItemHome, fabItemMe,
                fabItemSv, fabItemTt, fabLabelHome, fabLabelMe, fabLabelSv,
                fabLabelTt, fabScrim, layoutLoginOverlay, layoutVpnSettings,
                navHostFragment, tilPassword, tilStudentId, tilVpnPassword,
                tvLoginVersion, tvOpenNotice);
    }

    /**
     * Always throws; the binding return type exists only so bind can end a branch with return
     * missing(...).
     */
    @NonNull
    private static ActivityMainBinding missing(@NonNull View rootView, int id) {
        // getResourceName turns the numeric id into its package:type/entry name for the message.
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
