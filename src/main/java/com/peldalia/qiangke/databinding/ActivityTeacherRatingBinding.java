/*
 * Holds typed references to the teacher rating screen's root and its ten child views, so callers
 * use fields instead of repeated ID lookups. Both inflate overloads create the layout and pass its
 * root to bind. bind fetches every required child by ID in a fixed order and builds the instance
 * only when all of them are present. The first absent view stops the chain with a
 * NullPointerException naming that view's resource.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.appbar.MaterialToolbar;

// 文件: com/peldalia/qiangke/databinding/ActivityTeacherRatingBinding.java
public final class ActivityTeacherRatingBinding implements ViewBinding {
    /**
     * Exposed only through getRoot; bind casts the view it receives to LinearLayout, so a root of
     * another type fails with ClassCastException.
     */
    private final LinearLayout rootView;
    public final TextView btnTabCourse;
    public final TextView btnTabTeacher;
    public final EditText etSearch;
    public final ProgressBar progress;
    public final RecyclerView recycler;
    public final LinearLayout searchBox;
    public final LinearLayout sortRow;
    public final LinearLayout tabRow;
    public final MaterialToolbar toolbar;
    public final TextView tvEmpty;

    private ActivityTeacherRatingBinding(LinearLayout rootView, TextView btnTabCourse, TextView btnTabTeacher, EditText etSearch, ProgressBar progress, RecyclerView recycler, LinearLayout searchBox, LinearLayout sortRow, LinearLayout tabRow, MaterialToolbar toolbar, TextView tvEmpty) {
        this.rootView = rootView;
        this.btnTabCourse = btnTabCourse;
        this.btnTabTeacher = btnTabTeacher;
        this.etSearch = etSearch;
        this.progress = progress;
        this.recycler = recycler;
        this.searchBox = searchBox;
        this.sortRow = sortRow;
        this.tabRow = tabRow;
        this.toolbar = toolbar;
        this.tvEmpty = tvEmpty;
    }
    public LinearLayout getRoot() { return rootView; }
    /**
     * Inflates with no parent and no attach, so the root gets no layout params from a container
     * until the caller adds it somewhere.
     */
    public static ActivityTeacherRatingBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }
    public static ActivityTeacherRatingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, so it returns the layout root rather than the
        // parent, and that root is what bind must search. With attachToParent true, a null parent
        // throws NullPointerException on the next line.
        View root = inflater.inflate(R.layout.activity_teacher_rating, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }
    public static ActivityTeacherRatingBinding bind(View view) {
        // Holds the ID of the lookup in progress. When a lookup returns null, the nested checks
        // fall through with id still on that view. For example, a missing etSearch leaves id at
        // R.id.etSearch, and that name goes into the exception.
        int id;
        id = R.id.btnTabCourse; TextView btnTabCourse = ViewBindings.findChildViewById(view, id); if (btnTabCourse != null) { id = R.id.btnTabTeacher; TextView btnTabTeacher = ViewBindings.findChildViewById(view, id); if (btnTabTeacher != null) { id = R.id.etSearch; EditText etSearch = ViewBindings.findChildViewById(view, id); if (etSearch != null) { id = R.id.progress; ProgressBar progress = ViewBindings.findChildViewById(view, id); if (progress != null) { id = R.id.recycler; RecyclerView recycler = ViewBindings.findChildViewById(view, id); if (recycler != null) { id = R.id.searchBox; LinearLayout searchBox = ViewBindings.findChildViewById(view, id); if (searchBox != null) { id = R.id.sortRow; LinearLayout sortRow = ViewBindings.findChildViewById(view, id); if (sortRow != null) { id = R.id.tabRow; LinearLayout tabRow = ViewBindings.findChildViewById(view, id); if (tabRow != null) { id = R.id.toolbar; MaterialToolbar toolbar = ViewBindings.findChildViewById(view, id); if (toolbar != null) { id = R.id.tvEmpty; TextView tvEmpty = ViewBindings.findChildViewById(view, id); if (tvEmpty != null) { return new ActivityTeacherRatingBinding((LinearLayout) view, btnTabCourse, btnTabTeacher, etSearch, progress, recycler, searchBox, sortRow, tabRow, toolbar, tvEmpty); } } } } } } } } } } String missingId = view.getResources().getResourceName(id); throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
