/*
 * Binds the admin slot bottom sheet layout: a LinearLayout root with a title and subtitle, a close
 * icon, two action text views and a container for course rows. Callers inflate it or pass an
 * existing root to bind, which looks up each of the six children by ID. It returns a binding only
 * if every one is found. The first missing child, in declaration order, aborts with a
 * NullPointerException carrying its resource name.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;

// 文件: com/peldalia/qiangke/databinding/BottomSheetAdminSlotBinding.java
public final class BottomSheetAdminSlotBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView btnActionExpand;
    public final TextView btnActionThrottle;
    public final ImageView btnAdminSheetClose;
    public final LinearLayout layoutAdminSlotCourses;
    public final TextView tvAdminSheetSub;
    public final TextView tvAdminSheetTitle;

    private BottomSheetAdminSlotBinding(LinearLayout rootView, TextView btnActionExpand, TextView btnActionThrottle, ImageView btnAdminSheetClose, LinearLayout layoutAdminSlotCourses, TextView tvAdminSheetSub, TextView tvAdminSheetTitle) {
        this.rootView = rootView;
        this.btnActionExpand = btnActionExpand;
        this.btnActionThrottle = btnActionThrottle;
        this.btnAdminSheetClose = btnAdminSheetClose;
        this.layoutAdminSlotCourses = layoutAdminSlotCourses;
        this.tvAdminSheetSub = tvAdminSheetSub;
        this.tvAdminSheetTitle = tvAdminSheetTitle;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Convenience form with no parent; the result is detached and its root has no layout params
     * from a container.
     */
    public static BottomSheetAdminSlotBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BottomSheetAdminSlotBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is passed as false so the returned view is the sheet root, which bind
        // needs. With attachToParent true, parent must be non-null or addView throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.bottom_sheet_admin_slot, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BottomSheetAdminSlotBinding bind(View rootView) {
        // Updated before each lookup so the trailing error reports the view that failed. For
        // example, it reports R.id.tv_admin_sheet_sub when the expand, throttle, close and
        // course-list views were found but the subtitle was not.
        int id;
        id = R.id.btn_action_expand;
        TextView btnActionExpand = ViewBindings.findChildViewById(rootView, id);
        if (btnActionExpand != null) {
            id = R.id.btn_action_throttle;
            TextView btnActionThrottle = ViewBindings.findChildViewById(rootView, id);
            if (btnActionThrottle != null) {
                id = R.id.btn_admin_sheet_close;
                ImageView btnAdminSheetClose = ViewBindings.findChildViewById(rootView, id);
                if (btnAdminSheetClose != null) {
                    id = R.id.layout_admin_slot_courses;
                    LinearLayout layoutAdminSlotCourses = ViewBindings.findChildViewById(rootView, id);
                    if (layoutAdminSlotCourses != null) {
                        id = R.id.tv_admin_sheet_sub;
                        TextView tvAdminSheetSub = ViewBindings.findChildViewById(rootView, id);
                        if (tvAdminSheetSub != null) {
                            id = R.id.tv_admin_sheet_title;
                            TextView tvAdminSheetTitle = ViewBindings.findChildViewById(rootView, id);
                            if (tvAdminSheetTitle != null) {
                                // The cast to LinearLayout throws ClassCastException if bind was
                                // given a root of another type.
                                return new BottomSheetAdminSlotBinding((LinearLayout) rootView, btnActionExpand, btnActionThrottle, btnAdminSheetClose, layoutAdminSlotCourses, tvAdminSheetSub, tvAdminSheetTitle);
                            }
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
