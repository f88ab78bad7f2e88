/*
 * Binds the eight child views of the activity_notice layout, rooted in a LinearLayout, to non-null
 * public fields. The inflate overloads inflate the layout and pass its root to bind, which looks
 * up each id in turn and throws through missing at the first one not found. The private
 * constructor runs only once all eight are present, so no field of a returned binding is null.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.button.MaterialButton;

/**
 * All references are final and set once, so a binding describes exactly the tree passed to bind.
 */
public final class ActivityNoticeBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton btnNoticeNext;

    @NonNull
    public final MaterialButton btnNoticePrev;

    @NonNull
    public final CheckBox cbAgree;

    @NonNull
    public final ScrollView scrollNotice;

    @NonNull
    public final TextView tvNoticeVersion;

    @NonNull
    public final TextView tvStepBody;

    @NonNull
    public final TextView tvStepIndicator;

    @NonNull
    public final TextView tvStepTitle;

    private ActivityNoticeBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton btnNoticeNext,
            @NonNull MaterialButton btnNoticePrev,
            @NonNull CheckBox cbAgree,
            @NonNull ScrollView scrollNotice,
            @NonNull TextView tvNoticeVersion,
            @NonNull TextView tvStepBody,
            @NonNull TextView tvStepIndicator,
            @NonNull TextView tvStepTitle) {
        this.rootView = rootView;
        this.btnNoticeNext = btnNoticeNext;
        this.btnNoticePrev = btnNoticePrev;
        this.cbAgree = cbAgree;
        this.scrollNotice = scrollNotice;
        this.tvNoticeVersion = tvNoticeVersion;
        this.tvStepBody = tvStepBody;
        this.tvStepIndicator = tvStepIndicator;
        this.tvStepTitle = tvStepTitle;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent the root's layout_* attributes are not applied to any container, and the view
     * is left unattached.
     */
    @NonNull
    public static ActivityNoticeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityNoticeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false keeps the result the layout root even when the caller wants
        // it attached, because LayoutInflater returns the parent when it attaches; the add is done
        // by hand below.
        View view = inflater.inflate(R.layout.activity_notice, parent, false);
        // A true attachToParent needs a non-null parent for addView.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * findChildViewById searches below rootView, skipping rootView itself, and its result is cast
     * to each local's type, so a widget of the wrong class under a matching id throws
     * ClassCastException.
     */
    @NonNull
    public static ActivityNoticeBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.btn_notice_next;
        MaterialButton btnNoticeNext = ViewBindings.findChildViewById(rootView, id);
        // The first failed check ends binding: if btn_notice_next and tv_step_title were both
        // absent, only btn_notice_next would be named.
        if (btnNoticeNext == null) return missing(rootView, id);

        id = R.id.btn_notice_prev;
        MaterialButton btnNoticePrev = ViewBindings.findChildViewById(rootView, id);
        if (btnNoticePrev == null) return missing(rootView, id);

        id = R.id.cb_agree;
        CheckBox cbAgree = ViewBindings.findChildViewById(rootView, id);
        if (cbAgree == null) return missing(rootView, id);

        id = R.id.scroll_notice;
        ScrollView scrollNotice = ViewBindings.findChildViewById(rootView, id);
        if (scrollNotice == null) return missing(rootView, id);

        id = R.id.tv_notice_version;
        TextView tvNoticeVersion = ViewBindings.findChildViewById(rootView, id);
        if (tvNoticeVersion == null) return missing(rootView, id);

        id = R.id.tv_step_body;
        TextView tvStepBody = ViewBindings.findChildViewById(rootView, id);
        if (tvStepBody == null) return missing(rootView, id);

        id = R.id.tv_step_indicator;
        TextView tvStepIndicator = ViewBindings.findChildViewById(rootView, id);
        if (tvStepIndicator == null) return missing(rootView, id);

        id = R.id.tv_step_title;
        TextView tvStepTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvStepTitle == null) return missing(rootView, id);

        // The root must be a LinearLayout; otherwise this cast throws ClassCastException after all
        // lookups passed.
        return new ActivityNoticeBinding((LinearLayout) rootView,
                btnNoticeNext, btnNoticePrev, cbAgree, scrollNotice,
                tvNoticeVersion, tvStepBody, tvStepIndicator, tvStepTitle);
    }

    /**
     * Never returns normally; the return type only lets bind write return missing(...).
     */
    @NonNull
    private static ActivityNoticeBinding missing(@NonNull View rootView, int id) {
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
