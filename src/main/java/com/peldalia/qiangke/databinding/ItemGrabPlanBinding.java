/*
 * Gives typed access to the children of the item_grab_plan layout, whose root is a
 * MaterialCardView. The inflate overloads inflate without attaching, optionally add the root to
 * the parent, and then call bind. bind looks up seven ids in a fixed order, each with the view
 * type its field declares. The first lookup that returns null ends the search with an exception
 * naming that id, so a returned binding never holds a null field.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class ItemGrabPlanBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView btnPlanDown;

  @NonNull
  public final ImageView btnPlanRemove;

  @NonNull
  public final TextView btnPlanUp;

  @NonNull
  public final MaterialSwitch swPlanWait;

  @NonNull
  public final TextView tvPlanMeta;

  @NonNull
  public final TextView tvPlanName;

  @NonNull
  public final TextView tvPlanOrder;

  /**
   * Private, so every instance comes from bind after all seven lookups have passed.
   */
  private ItemGrabPlanBinding(@NonNull MaterialCardView rootView, @NonNull TextView btnPlanDown,
      @NonNull ImageView btnPlanRemove, @NonNull TextView btnPlanUp,
      @NonNull MaterialSwitch swPlanWait, @NonNull TextView tvPlanMeta,
      @NonNull TextView tvPlanName, @NonNull TextView tvPlanOrder) {
    this.rootView = rootView;
    this.btnPlanDown = btnPlanDown;
    this.btnPlanRemove = btnPlanRemove;
    this.btnPlanUp = btnPlanUp;
    this.swPlanWait = swPlanWait;
    this.tvPlanMeta = tvPlanMeta;
    this.tvPlanName = tvPlanName;
    this.tvPlanOrder = tvPlanOrder;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGrabPlanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGrabPlanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView rather than by the inflater, so the returned root is always the
    // inflated view; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_grab_plan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGrabPlanBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is not cast first, so a root of the wrong type is caught only by the final cast.
      // id is set before each lookup so that a break leaves it naming the missing view.
      id = R.id.btn_plan_down;
      TextView btnPlanDown = ViewBindings.findChildViewById(rootView, id);
      if (btnPlanDown == null) {
        break missingId;
      }

      id = R.id.btn_plan_remove;
      ImageView btnPlanRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnPlanRemove == null) {
        break missingId;
      }

      id = R.id.btn_plan_up;
      TextView btnPlanUp = ViewBindings.findChildViewById(rootView, id);
      if (btnPlanUp == null) {
        break missingId;
      }

      id = R.id.sw_plan_wait;
      MaterialSwitch swPlanWait = ViewBindings.findChildViewById(rootView, id);
      if (swPlanWait == null) {
        break missingId;
      }

      id = R.id.tv_plan_meta;
      TextView tvPlanMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanMeta == null) {
        break missingId;
      }

      id = R.id.tv_plan_name;
      TextView tvPlanName = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanName == null) {
        break missingId;
      }

      id = R.id.tv_plan_order;
      TextView tvPlanOrder = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanOrder == null) {
        break missingId;
      }

      // Throws ClassCastException when the root is not a MaterialCardView.
      return new ItemGrabPlanBinding((MaterialCardView) rootView, btnPlanDown, btnPlanRemove,
          btnPlanUp, swPlanWait, tvPlanMeta, tvPlanName, tvPlanOrder);
    }
    // Turns the id that was left in id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
