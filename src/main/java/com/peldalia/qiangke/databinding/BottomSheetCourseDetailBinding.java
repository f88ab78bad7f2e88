/*
 * Binds the course detail bottom sheet: a ScrollView root holding close and select buttons,
 * capacity and reason cards, a priority chip, a linear progress indicator and eleven text views
 * for the course's name, code, teacher, schedule and other details. inflate creates the layout and
 * passes its root to bind. bind resolves all seventeen children by ID in one fixed chain and only
 * then calls the private constructor. A missing view anywhere in the chain aborts binding with a
 * NullPointerException naming that view, so no partly bound instance is ever returned.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.progressindicator.LinearProgressIndicator;

// 文件: com/peldalia/qiangke/databinding/BottomSheetCourseDetailBinding.java
public final class BottomSheetCourseDetailBinding implements ViewBinding {
    /**
     * Typed ScrollView because bind casts the incoming view to that type; a root of another type
     * throws ClassCastException before construction.
     */
    private final ScrollView rootView;
    public final MaterialButton btnDetailClose;
    public final MaterialButton btnDetailSelect;
    public final MaterialCardView cardCapacity;
    public final MaterialCardView cardReason;
    public final Chip chipDetailPriority;
    public final LinearProgressIndicator progressDetail;
    public final TextView tvDetailCampus;
    public final TextView tvDetailCapacity;
    public final TextView tvDetailCode;
    public final TextView tvDetailCredits;
    public final TextView tvDetailDepartment;
    public final TextView tvDetailLocation;
    public final TextView tvDetailName;
    public final TextView tvDetailRatingCount;
    public final TextView tvDetailReason;
    public final TextView tvDetailSchedule;
    public final TextView tvDetailTeacher;

    /**
     * Private so instances come only from bind, which has already checked that none of the
     * arguments is null.
     */
    private BottomSheetCourseDetailBinding(ScrollView rootView, MaterialButton btnDetailClose, MaterialButton btnDetailSelect, MaterialCardView cardCapacity, MaterialCardView cardReason, Chip chipDetailPriority, LinearProgressIndicator progressDetail, TextView tvDetailCampus, TextView tvDetailCapacity, TextView tvDetailCode, TextView tvDetailCredits, TextView tvDetailDepartment, TextView tvDetailLocation, TextView tvDetailName, TextView tvDetailRatingCount, TextView tvDetailReason, TextView tvDetailSchedule, TextView tvDetailTeacher) {
        this.rootView = rootView;
        this.btnDetailClose = btnDetailClose;
        this.btnDetailSelect = btnDetailSelect;
        this.cardCapacity = cardCapacity;
        this.cardReason = cardReason;
        this.chipDetailPriority = chipDetailPriority;
        this.progressDetail = progressDetail;
        this.tvDetailCampus = tvDetailCampus;
        this.tvDetailCapacity = tvDetailCapacity;
        this.tvDetailCode = tvDetailCode;
        this.tvDetailCredits = tvDetailCredits;
        this.tvDetailDepartment = tvDetailDepartment;
        this.tvDetailLocation = tvDetailLocation;
        this.tvDetailName = tvDetailName;
        this.tvDetailRatingCount = tvDetailRatingCount;
        this.tvDetailReason = tvDetailReason;
        this.tvDetailSchedule = tvDetailSchedule;
        this.tvDetailTeacher = tvDetailTeacher;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Same as inflating with a null parent and no attach; the caller must place getRoot() into a
     * container itself.
     */
    public static BottomSheetCourseDetailBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BottomSheetCourseDetailBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // false is always passed here, so the inflater returns the layout root instead of the
        // parent, and that root is what bind searches and casts. When parent is given, layout
        // params generated from it still apply.
        View root = inflater.inflate(R.layout.bottom_sheet_course_detail, parent, false);
        // Attaching after inflation keeps the returned binding rooted at the sheet. Passing true
        // with a null parent throws NullPointerException on addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BottomSheetCourseDetailBinding bind(View rootView) {
        // Each successful check overwrites id with the next ID, so after a failure it still names
        // the view that was absent.
        int id;
        // Lookups run in field order, from btn_detail_close to tv_detail_teacher. If
        // btn_detail_select and tv_detail_name are both missing, only btn_detail_select is
        // reported, because the chain stops at the first null.
        id = R.id.btn_detail_close;
        MaterialButton btnDetailClose = ViewBindings.findChildViewById(rootView, id);
        if (btnDetailClose != null) {
            id = R.id.btn_detail_select;
            MaterialButton btnDetailSelect = ViewBindings.findChildViewById(rootView, id);
            if (btnDetailSelect != null) {
                id = R.id.card_capacity;
                MaterialCardView cardCapacity = ViewBindings.findChildViewById(rootView, id);
                if (cardCapacity != null) {
                    id = R.id.card_reason;
                    MaterialCardView cardReason = ViewBindings.findChildViewById(rootView, id);
                    if (cardReason != null) {
                        id = R.id.chip_detail_priority;
                        // The generic return of findChildViewById is cast to the variable's type.
                        // If the layout gives this ID to a view of another type, a
                        // ClassCastException is raised here rather than the missing-view error.
                        Chip chipDetailPriority = ViewBindings.findChildViewById(rootView, id);
                        if (chipDetailPriority != null) {
                            id = R.id.progress_detail;
                            LinearProgressIndicator progressDetail = ViewBindings.findChildViewById(rootView, id);
                            if (progressDetail != null) {
                                id = R.id.tv_detail_campus;
                                TextView tvDetailCampus = ViewBindings.findChildViewById(rootView, id);
                                if (tvDetailCampus != null) {
                                    id = R.id.tv_detail_capacity;
                                    TextView tvDetailCapacity = ViewBindings.findChildViewById(rootView, id);
                                    if (tvDetailCapacity != null) {
                                        id = R.id.tv_detail_code;
                                        TextView tvDetailCode = ViewBindings.findChildViewById(rootView, id);
                                        if (tvDetailCode != null) {
                                            id = R.id.tv_detail_credits;
                                            TextView tvDetailCredits = ViewBindings.findChildViewById(rootView, id);
                                            if (tvDetailCredits != null) {
                                                id = R.id.tv_detail_department;
                                                TextView tvDetailDepartment = ViewBindings.findChildViewById(rootView, id);
                                                if (tvDetailDepartment != null) {
                                                    id = R.id.tv_detail_location;
                                                    TextView tvDetailLocation = ViewBindings.findChildViewById(rootView, id);
                                                    if (tvDetailLocation != null) {
                                                        id = R.id.tv_detail_name;
                                                        TextView tvDetailName = ViewBindings.findChildViewById(rootView, id);
                                                        if (tvDetailName != null) {
                                                            id = R.id.tv_detail_rating_count;
                                                            TextView tvDetailRatingCount = ViewBindings.findChildViewById(rootView, id);
                                                            if (tvDetailRatingCount != null) {
                                                                id = R.id.tv_detail_reason;
                                                                TextView tvDetailReason = ViewBindings.findChildViewById(rootView, id);
                                                                if (tvDetailReason != null) {
                                                                    id = R.id.tv_detail_schedule;
                                                                    TextView tvDetailSchedule = ViewBindings.findChildViewById(rootView, id);
                                                                    if (tvDetailSchedule != null) {
                                                                        id = R.id.tv_detail_teacher;
                                                                        TextView tvDetailTeacher = ViewBindings.findChildViewById(rootView, id);
                                                                        if (tvDetailTeacher != null) {
                                                                            // Reached only after all seventeen checks passed, so
                                                                            // every field of the new instance is non-null.
                                                                            return new BottomSheetCourseDetailBinding((ScrollView) rootView, btnDetailClose, btnDetailSelect, cardCapacity, cardReason, chipDetailPriority, progressDetail, tvDetailCampus, tvDetailCapacity, tvDetailCode, tvDetailCredits, tvDetailDepartment, tvDetailLocation, tvDetailName, tvDetailRatingCount, tvDetailReason, tvDetailSchedule, tvDetailTeacher);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs whenever the chain did not return. getResourceName expands the stored id into a
        // full resource name for the message, and itself throws Resources.NotFoundException for an
        // unknown id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
