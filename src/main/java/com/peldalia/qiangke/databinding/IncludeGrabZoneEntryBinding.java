/*
 * Wraps the include_grab_zone_entry layout, whose LinearLayout root contains six views, in a
 * binding with one typed final field for each. inflate builds the layout and passes its root to
 * bind. bind looks up each view and throws naming the first one missing; otherwise it hands all
 * six to the private constructor. Every field is required, so a successful bind guarantees all six
 * are non-null.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;

public final class IncludeGrabZoneEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView svcCartBadge;

  @NonNull
  public final TextView svcGrabChip;

  @NonNull
  public final LinearLayout svcGrabChipBox;

  @NonNull
  public final View svcGrabChipDot;

  @NonNull
  public final TextView svcGrabEta;

  @NonNull
  public final TextView svcProgressBadge;

  private IncludeGrabZoneEntryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView svcCartBadge, @NonNull TextView svcGrabChip,
      @NonNull LinearLayout svcGrabChipBox, @NonNull View svcGrabChipDot,
      @NonNull TextView svcGrabEta, @NonNull TextView svcProgressBadge) {
    this.rootView = rootView;
    this.svcCartBadge = svcCartBadge;
    this.svcGrabChip = svcGrabChip;
    this.svcGrabChipBox = svcGrabChipBox;
    this.svcGrabChipDot = svcGrabChipDot;
    this.svcGrabEta = svcGrabEta;
    this.svcProgressBadge = svcProgressBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeGrabZoneEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeGrabZoneEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.include_grab_zone_entry, parent, false);
    // Requires a non-null parent when attachToParent is true. The root is added by hand because
    // inflation ran with attachment off, so root is the LinearLayout itself.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeGrabZoneEntryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      // Every lookup here sets id and is checked, so a layout lacking any of the six views makes
      // bind throw. svcCartBadge is checked first and svcProgressBadge last, and that order
      // decides which missing view is named.
      id = R.id.svcCartBadge;
      TextView svcCartBadge = ViewBindings.findChildViewById(rootView, id);
      if (svcCartBadge == null) {
        break missingId;
      }

      id = R.id.svcGrabChip;
      TextView svcGrabChip = ViewBindings.findChildViewById(rootView, id);
      if (svcGrabChip == null) {
        break missingId;
      }

      id = R.id.svcGrabChipBox;
      LinearLayout svcGrabChipBox = ViewBindings.findChildViewById(rootView, id);
      if (svcGrabChipBox == null) {
        break missingId;
      }

      id = R.id.svcGrabChipDot;
      View svcGrabChipDot = ViewBindings.findChildViewById(rootView, id);
      if (svcGrabChipDot == null) {
        break missingId;
      }

      id = R.id.svcGrabEta;
      TextView svcGrabEta = ViewBindings.findChildViewById(rootView, id);
      if (svcGrabEta == null) {
        break missingId;
      }

      id = R.id.svcProgressBadge;
      TextView svcProgressBadge = ViewBindings.findChildViewById(rootView, id);
      if (svcProgressBadge == null) {
        break missingId;
      }

      // The cast requires the view passed in to be a LinearLayout. svcGrabChipDot stays a plain
      // View, so only View methods are available on it without a cast.
      return new IncludeGrabZoneEntryBinding((LinearLayout) rootView, svcCartBadge, svcGrabChip,
          svcGrabChipBox, svcGrabChipDot, svcGrabEta, svcProgressBadge);
    }
    // Example: if only svcGrabEta is missing, id still equals R.id.svcGrabEta here, and the
    // message ends with its id/svcGrabEta resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
