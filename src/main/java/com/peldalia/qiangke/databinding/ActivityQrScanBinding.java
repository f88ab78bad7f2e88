/*
 * Binds the five child views of the activity_qr_scan layout, whose root is a FrameLayout, to
 * non-null fields. Either inflate overload leads into bind, which checks each id and throws a
 * NullPointerException naming the first absent one, so a returned binding never holds a null
 * field.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;

public final class ActivityQrScanBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView btnManualInput;

    @NonNull
    public final ImageButton btnScanBack;

    @NonNull
    public final ImageButton btnTorch;

    @NonNull
    public final PreviewView previewView;

    @NonNull
    public final View scanMask;

    private ActivityQrScanBinding(@NonNull FrameLayout rootView,
            @NonNull TextView btnManualInput,
            @NonNull ImageButton btnScanBack,
            @NonNull ImageButton btnTorch,
            @NonNull PreviewView previewView,
            @NonNull View scanMask) {
        this.rootView = rootView;
        this.btnManualInput = btnManualInput;
        this.btnScanBack = btnScanBack;
        this.btnTorch = btnTorch;
        this.previewView = previewView;
        this.scanMask = scanMask;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityQrScanBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated without attaching so the returned view stays the layout root; when
     * attachToParent is true it is added by hand, which needs a non-null parent.
     */
    @NonNull
    public static ActivityQrScanBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.activity_qr_scan, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Lookups search below rootView, not rootView itself, and cast on assignment. btn_manual_input
     * accepts any TextView subclass and scan_mask any View, while the other ids must hold an
     * ImageButton or PreviewView or a ClassCastException follows.
     */
    @NonNull
    public static ActivityQrScanBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.btn_manual_input;
        TextView btnManualInput = ViewBindings.findChildViewById(rootView, id);
        // Checks stop at the first gap, so with btn_manual_input and scan_mask both missing only
        // btn_manual_input is reported.
        if (btnManualInput == null) return missing(rootView, id);

        id = R.id.btn_scan_back;
        ImageButton btnScanBack = ViewBindings.findChildViewById(rootView, id);
        if (btnScanBack == null) return missing(rootView, id);

        id = R.id.btn_torch;
        ImageButton btnTorch = ViewBindings.findChildViewById(rootView, id);
        if (btnTorch == null) return missing(rootView, id);

        id = R.id.preview_view;
        PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
        if (previewView == null) return missing(rootView, id);

        id = R.id.scan_mask;
        View scanMask = ViewBindings.findChildViewById(rootView, id);
        if (scanMask == null) return missing(rootView, id);

        // Throws ClassCastException if the layout root is not a FrameLayout.
        return new ActivityQrScanBinding((FrameLayout) rootView,
                btnManualInput, btnScanBack, btnTorch, previewView, scanMask);
    }

    /**
     * Always throws; declared with the binding type only so bind can return its result.
     */
    @NonNull
    private static ActivityQrScanBinding missing(@NonNull View rootView, int id) {
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
