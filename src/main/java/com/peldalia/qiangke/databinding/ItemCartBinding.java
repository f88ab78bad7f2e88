/*
 * Binds one item_cart view, a MaterialCardView containing btnCartDown and btnCartUp (both
 * TextViews), the ImageButton ibRemove and four more TextViews, all required. The inflate methods
 * build the layout and delegate to bind. bind checks each id in turn and throws naming the first
 * missing one; otherwise it stores the views in final fields through the private constructor.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemCartBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Although named like a button, this field and btnCartUp are TextViews, so code that sets them
   * up can use only TextView and View methods on them without a cast.
   */
  @NonNull
  public final TextView btnCartDown;

  @NonNull
  public final TextView btnCartUp;

  @NonNull
  public final ImageButton ibRemove;

  @NonNull
  public final TextView tvCartMeta;

  @NonNull
  public final TextView tvCartName;

  @NonNull
  public final TextView tvCartOrder;

  @NonNull
  public final TextView tvCartStatus;

  private ItemCartBinding(@NonNull MaterialCardView rootView, @NonNull TextView btnCartDown,
      @NonNull TextView btnCartUp, @NonNull ImageButton ibRemove, @NonNull TextView tvCartMeta,
      @NonNull TextView tvCartName, @NonNull TextView tvCartOrder, @NonNull TextView tvCartStatus) {
    this.rootView = rootView;
    this.btnCartDown = btnCartDown;
    this.btnCartUp = btnCartUp;
    this.ibRemove = ibRemove;
    this.tvCartMeta = tvCartMeta;
    this.tvCartName = tvCartName;
    this.tvCartOrder = tvCartOrder;
    this.tvCartStatus = tvCartStatus;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCartBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_cart, parent, false);
    // parent must be non-null when attachToParent is true, because the root is added to it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCartBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      // Ids are snake_case, such as btn_cart_down for btnCartDown. The order of these checks
      // decides which missing view is named when several are absent.
      id = R.id.btn_cart_down;
      TextView btnCartDown = ViewBindings.findChildViewById(rootView, id);
      if (btnCartDown == null) {
        break missingId;
      }

      id = R.id.btn_cart_up;
      TextView btnCartUp = ViewBindings.findChildViewById(rootView, id);
      if (btnCartUp == null) {
        break missingId;
      }

      id = R.id.ib_remove;
      ImageButton ibRemove = ViewBindings.findChildViewById(rootView, id);
      if (ibRemove == null) {
        break missingId;
      }

      id = R.id.tv_cart_meta;
      TextView tvCartMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvCartMeta == null) {
        break missingId;
      }

      id = R.id.tv_cart_name;
      TextView tvCartName = ViewBindings.findChildViewById(rootView, id);
      if (tvCartName == null) {
        break missingId;
      }

      id = R.id.tv_cart_order;
      TextView tvCartOrder = ViewBindings.findChildViewById(rootView, id);
      if (tvCartOrder == null) {
        break missingId;
      }

      id = R.id.tv_cart_status;
      TextView tvCartStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCartStatus == null) {
        break missingId;
      }

      // The cast requires the layout root to be a MaterialCardView; any other root type throws
      // ClassCastException here after all lookups succeeded.
      return new ItemCartBinding((MaterialCardView) rootView, btnCartDown, btnCartUp, ibRemove,
          tvCartMeta, tvCartName, tvCartOrder, tvCartStatus);
    }
    // For instance, with ib_remove absent, id holds R.id.ib_remove and the thrown message ends
    // with id/ib_remove.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
