/*
 * Binds the timetable screen layout: a LinearLayout root holding a toolbar and a FrameLayout
 * container, looked up by ID once and kept in final fields. The inflate overloads funnel into
 * bind, which requires both children and throws NullPointerException naming the first one absent.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.appbar.MaterialToolbar;

// 文件: com/peldalia/qiangke/databinding/ActivityTimetableBinding.java
public final class ActivityTimetableBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final FrameLayout timetableContainer;
    public final MaterialToolbar toolbarTimetable;

    private ActivityTimetableBinding(LinearLayout rootView, FrameLayout timetableContainer, MaterialToolbar toolbarTimetable) {
        this.rootView = rootView;
        this.timetableContainer = timetableContainer;
        this.toolbarTimetable = toolbarTimetable;
    }
    public LinearLayout getRoot() { return rootView; }
    public static ActivityTimetableBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }
    /**
     * Inflates without attaching so bind always gets the layout's own root. Attachment happens
     * afterwards only when requested, and then parent must be non-null.
     */
    public static ActivityTimetableBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_timetable, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }
    public static ActivityTimetableBinding bind(View view) {
        int id;
        // timetable_container is checked before toolbar_timetable, so when both are missing the
        // error names the container.
        id = R.id.timetable_container; FrameLayout timetableContainer = ViewBindings.findChildViewById(view, id); if (timetableContainer != null) { id = R.id.toolbar_timetable; MaterialToolbar toolbarTimetable = ViewBindings.findChildViewById(view, id); if (toolbarTimetable != null) { return new ActivityTimetableBinding((LinearLayout) view, timetableContainer, toolbarTimetable); } } String missingId = view.getResources().getResourceName(id); throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
