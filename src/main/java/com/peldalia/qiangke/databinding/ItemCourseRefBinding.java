/*
 * Gives typed access to the three text views of the item_course_ref layout, whose root is a
 * LinearLayout. Both inflate overloads end in bind, which looks up each child by id in turn. It
 * throws a NullPointerException naming the first id it cannot find, and otherwise returns a
 * binding with all three fields set.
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

public final class ItemCourseRefBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvCourseName;

  @NonNull
  public final TextView tvCourseScore;

  @NonNull
  public final TextView tvCourseSub;

  private ItemCourseRefBinding(@NonNull LinearLayout rootView, @NonNull TextView tvCourseName,
      @NonNull TextView tvCourseScore, @NonNull TextView tvCourseSub) {
    this.rootView = rootView;
    this.tvCourseName = tvCourseName;
    this.tvCourseScore = tvCourseScore;
    this.tvCourseSub = tvCourseSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCourseRefBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCourseRefBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_course_ref, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCourseRefBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // There is no cast of the root before the lookups, so a root that is not a LinearLayout
      // fails only at the final cast, after all three ids were found.
      id = R.id.tvCourseName;
      TextView tvCourseName = ViewBindings.findChildViewById(rootView, id);
      if (tvCourseName == null) {
        break missingId;
      }

      id = R.id.tvCourseScore;
      TextView tvCourseScore = ViewBindings.findChildViewById(rootView, id);
      if (tvCourseScore == null) {
        break missingId;
      }

      id = R.id.tvCourseSub;
      TextView tvCourseSub = ViewBindings.findChildViewById(rootView, id);
      if (tvCourseSub == null) {
        break missingId;
      }

      // Throws ClassCastException when the root is not a LinearLayout.
      return new ItemCourseRefBinding((LinearLayout) rootView, tvCourseName, tvCourseScore,
          tvCourseSub);
    }
    // id still holds the id of the failed lookup, and its package:type/entry name goes into the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
