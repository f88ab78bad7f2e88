/*
 * Binds the widget configuration screen: a ScrollView root with a confirm button, a grid of style
 * choices and an included preview layout. bind resolves the button and the grid directly, then
 * finds the include's root by its ID and wraps it in its own nested binding. Callers therefore
 * reach the preview's inner views through the preview field. A missing view among the three stops
 * construction with a NullPointerException naming it.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.button.MaterialButton;

// 文件: com/peldalia/qiangke/databinding/ActivityWidgetConfigBinding.java
public final class ActivityWidgetConfigBinding implements ViewBinding {
    private final ScrollView rootView;
    public final MaterialButton btnWidgetOk;
    public final GridLayout gridWidgetStyles;
    public final WidgetNextClassBinding preview; // 使用 ViewBinding 绑定 include

    private ActivityWidgetConfigBinding(ScrollView rootView, MaterialButton btnWidgetOk, GridLayout gridWidgetStyles, WidgetNextClassBinding preview) {
        this.rootView = rootView;
        this.btnWidgetOk = btnWidgetOk;
        this.gridWidgetStyles = gridWidgetStyles;
        this.preview = preview;
    }
    public ScrollView getRoot() { return rootView; }
    public static ActivityWidgetConfigBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }
    public static ActivityWidgetConfigBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_widget_config, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }
    public static ActivityWidgetConfigBinding bind(View view) {
        int id;
        id = R.id.btn_widget_ok; MaterialButton btnWidgetOk = ViewBindings.findChildViewById(view, id); if (btnWidgetOk != null) {
            id = R.id.grid_widget_styles; GridLayout gridWidgetStyles = ViewBindings.findChildViewById(view, id); if (gridWidgetStyles != null) {
                // Found as a plain View, since only the include's root is needed to hand on. If
                // the preview ID is absent, id still holds R.id.preview when the throw is reached.
                id = R.id.preview; View preview = ViewBindings.findChildViewById(view, id); if (preview != null) {
                    // bind 内部 view
                    WidgetNextClassBinding bindingPreview = WidgetNextClassBinding.bind(preview);
                    return new ActivityWidgetConfigBinding((ScrollView) view, btnWidgetOk, gridWidgetStyles, bindingPreview);
                }
            }
        }
        // Reached only when one of the three checks fails. getResourceName turns the stored id
        // into its full resource name for the message, and itself throws
        // Resources.NotFoundException if the id is unknown to the resources.
        String missingId = view.getResources().getResourceName(id); throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
