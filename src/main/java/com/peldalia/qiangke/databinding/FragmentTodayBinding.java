/*
 * Holds typed references to the views of the fragment_today layout so callers can use them without
 * repeated id lookups. Callers start with one of the two inflate methods, which inflate the layout
 * and pass its root to bind, or they call bind directly on a view already inflated from that
 * layout. bind looks up every view under the root. It throws at the first required view that is
 * missing; otherwise it passes all the views to the private constructor, which only stores them.
 * The fields are final, so a binding keeps the views found at bind time, and those marked nullable
 * may be absent and must be checked by callers.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;

/**
 * Each public field is the view with the matching id in the inflated layout. Fields marked
 * non-null were confirmed to exist during bind, while nullable ones hold whatever the lookup
 * returned, which may be null.
 */
public final class FragmentTodayBinding implements ViewBinding {
  /**
   * Top-level view of the layout, exposed through getRoot. bind casts the view it receives to
   * ScrollView, so the layout's root must be one.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout cardCampusCard;

  /**
   * Nullable fields such as this one come from unchecked lookups. If the layout lacks the view,
   * the binding gets a null field rather than an exception, so test before use.
   */
  @Nullable
  public final LinearLayout cardGrabPlan;

  @NonNull
  public final FrameLayout cardNextCourse;

  @NonNull
  public final TextView chipCourse1;

  @NonNull
  public final TextView chipCourse2;

  @NonNull
  public final TextView chipCourse3;

  @Nullable
  public final TextView chipGrabState;

  @NonNull
  public final LinearLayout chipsRow;

  @NonNull
  public final ImageView heroGlassBackdrop;

  @NonNull
  public final FrameLayout heroGlassClock;

  @NonNull
  public final TextView heroGlassDate;

  @NonNull
  public final TextView heroGlassTime;

  @NonNull
  public final TextView heroGlassWeek;

  @Nullable
  public final LinearLayout heroGreet;

  @NonNull
  public final ImageView heroSkyBackground;

  @Nullable
  public final LinearLayout heroWeather;

  @Nullable
  public final FrameLayout photoCard;

  @Nullable
  public final LinearLayout qkCard;

  @Nullable
  public final LinearLayout qkLabor;

  @Nullable
  public final LinearLayout qkPower;

  @Nullable
  public final LinearLayout qkRating;

  /**
   * The seven trend bars, 0 through 6, are each optional and looked up independently, so any
   * subset of them can be null in one binding.
   */
  @Nullable
  public final View trendBar0;

  @Nullable
  public final View trendBar1;

  @Nullable
  public final View trendBar2;

  @Nullable
  public final View trendBar3;

  @Nullable
  public final View trendBar4;

  @Nullable
  public final View trendBar5;

  @Nullable
  public final View trendBar6;

  @NonNull
  public final TextView tvCardBalance;

  @NonNull
  public final TextView tvCardDetail;

  @NonNull
  public final TextView tvCardNo;

  @NonNull
  public final TextView tvCardTodayCost;

  @Nullable
  public final TextView tvChipsSummary;

  @Nullable
  public final TextView tvGrabSub;

  @Nullable
  public final TextView tvGrabTitle;

  @Nullable
  public final TextView tvGreetHello;

  @Nullable
  public final TextView tvGreetSub;

  @NonNull
  public final TextView tvNextCourseCountdown;

  @NonNull
  public final TextView tvNextCourseHeader;

  @NonNull
  public final TextView tvNextCourseLocation;

  @NonNull
  public final TextView tvNextCourseName;

  @Nullable
  public final TextView tvWeatherText;

  @Nullable
  public final TextView tvWeekTotal;

  /**
   * Private, so instances come only from bind. It stores each argument unchanged and does no
   * checks of its own, relying on bind to have rejected missing required views.
   */
  private FragmentTodayBinding(@NonNull ScrollView rootView, @NonNull LinearLayout cardCampusCard,
      @Nullable LinearLayout cardGrabPlan, @NonNull FrameLayout cardNextCourse,
      @NonNull TextView chipCourse1, @NonNull TextView chipCourse2, @NonNull TextView chipCourse3,
      @Nullable TextView chipGrabState, @NonNull LinearLayout chipsRow,
      @NonNull ImageView heroGlassBackdrop, @NonNull FrameLayout heroGlassClock,
      @NonNull TextView heroGlassDate, @NonNull TextView heroGlassTime,
      @NonNull TextView heroGlassWeek, @Nullable LinearLayout heroGreet,
      @NonNull ImageView heroSkyBackground, @Nullable LinearLayout heroWeather,
      @Nullable FrameLayout photoCard, @Nullable LinearLayout qkCard, @Nullable LinearLayout qkLabor,
      @Nullable LinearLayout qkPower, @Nullable LinearLayout qkRating, @Nullable View trendBar0,
      @Nullable View trendBar1, @Nullable View trendBar2, @Nullable View trendBar3,
      @Nullable View trendBar4, @Nullable View trendBar5, @Nullable View trendBar6,
      @NonNull TextView tvCardBalance, @NonNull TextView tvCardDetail, @NonNull TextView tvCardNo,
      @NonNull TextView tvCardTodayCost, @Nullable TextView tvChipsSummary,
      @Nullable TextView tvGrabSub, @Nullable TextView tvGrabTitle, @Nullable TextView tvGreetHello,
      @Nullable TextView tvGreetSub, @NonNull TextView tvNextCourseCountdown,
      @NonNull TextView tvNextCourseHeader, @NonNull TextView tvNextCourseLocation,
      @NonNull TextView tvNextCourseName, @Nullable TextView tvWeatherText,
      @Nullable TextView tvWeekTotal) {
    this.rootView = rootView;
    this.cardCampusCard = cardCampusCard;
    this.cardGrabPlan = cardGrabPlan;
    this.cardNextCourse = cardNextCourse;
    this.chipCourse1 = chipCourse1;
    this.chipCourse2 = chipCourse2;
    this.chipCourse3 = chipCourse3;
    this.chipGrabState = chipGrabState;
    this.chipsRow = chipsRow;
    this.heroGlassBackdrop = heroGlassBackdrop;
    this.heroGlassClock = heroGlassClock;
    this.heroGlassDate = heroGlassDate;
    this.heroGlassTime = heroGlassTime;
    this.heroGlassWeek = heroGlassWeek;
    this.heroGreet = heroGreet;
    this.heroSkyBackground = heroSkyBackground;
    this.heroWeather = heroWeather;
    this.photoCard = photoCard;
    this.qkCard = qkCard;
    this.qkLabor = qkLabor;
    this.qkPower = qkPower;
    this.qkRating = qkRating;
    this.trendBar0 = trendBar0;
    this.trendBar1 = trendBar1;
    this.trendBar2 = trendBar2;
    this.trendBar3 = trendBar3;
    this.trendBar4 = trendBar4;
    this.trendBar5 = trendBar5;
    this.trendBar6 = trendBar6;
    this.tvCardBalance = tvCardBalance;
    this.tvCardDetail = tvCardDetail;
    this.tvCardNo = tvCardNo;
    this.tvCardTodayCost = tvCardTodayCost;
    this.tvChipsSummary = tvChipsSummary;
    this.tvGrabSub = tvGrabSub;
    this.tvGrabTitle = tvGrabTitle;
    this.tvGreetHello = tvGreetHello;
    this.tvGreetSub = tvGreetSub;
    this.tvNextCourseCountdown = tvNextCourseCountdown;
    this.tvNextCourseHeader = tvNextCourseHeader;
    this.tvNextCourseLocation = tvNextCourseLocation;
    this.tvNextCourseName = tvNextCourseName;
    this.tvWeatherText = tvWeatherText;
    this.tvWeekTotal = tvWeekTotal;
  }

  /**
   * Returns the ScrollView that bind received, which is the top of the bound hierarchy.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent and no attachment. With a null parent, the inflater has
   * no parent from which to build the root's layout parameters.
   */
  @NonNull
  public static FragmentTodayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the root is added with
   * parent.addView. A null parent with true fails there with a NullPointerException before bind
   * runs.
   */
  @NonNull
  public static FragmentTodayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachment off even when the caller asked for it, so the inflater returns the
    // layout's own root rather than the parent. The parent is still passed so the root's layout
    // parameters can be built from it.
    View root = inflater.inflate(R.layout.fragment_today, parent, false);
    // Attaching by hand keeps root pointing at the layout's root view, which bind needs in order
    // to search its children and cast it to ScrollView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Takes a view already inflated from fragment_today, looks up each child by id, and returns a
   * binding or throws. Called on another layout's root, it fails either at the first required id
   * that isn't found or at the ScrollView cast.
   */
  @NonNull
  public static FragmentTodayBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      // The id is stored before each required lookup, so a break leaves the exact id that failed.
      // Checks run in field order, so if several views are missing only the first, here
      // cardCampusCard, is reported.
      id = R.id.cardCampusCard;
      LinearLayout cardCampusCard = ViewBindings.findChildViewById(rootView, id);
      if (cardCampusCard == null) {
        break missingId;
      }

      // Optional views are looked up with the id passed inline and no null check, so they never
      // change id and never cause the exception.
      LinearLayout cardGrabPlan = ViewBindings.findChildViewById(rootView, R.id.cardGrabPlan);

      id = R.id.cardNextCourse;
      FrameLayout cardNextCourse = ViewBindings.findChildViewById(rootView, id);
      if (cardNextCourse == null) {
        break missingId;
      }

      id = R.id.chipCourse1;
      TextView chipCourse1 = ViewBindings.findChildViewById(rootView, id);
      if (chipCourse1 == null) {
        break missingId;
      }

      id = R.id.chipCourse2;
      TextView chipCourse2 = ViewBindings.findChildViewById(rootView, id);
      if (chipCourse2 == null) {
        break missingId;
      }

      id = R.id.chipCourse3;
      TextView chipCourse3 = ViewBindings.findChildViewById(rootView, id);
      if (chipCourse3 == null) {
        break missingId;
      }

      TextView chipGrabState = ViewBindings.findChildViewById(rootView, R.id.chipGrabState);

      id = R.id.chipsRow;
      LinearLayout chipsRow = ViewBindings.findChildViewById(rootView, id);
      if (chipsRow == null) {
        break missingId;
      }

      id = R.id.heroGlassBackdrop;
      ImageView heroGlassBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (heroGlassBackdrop == null) {
        break missingId;
      }

      id = R.id.heroGlassClock;
      FrameLayout heroGlassClock = ViewBindings.findChildViewById(rootView, id);
      if (heroGlassClock == null) {
        break missingId;
      }

      id = R.id.heroGlassDate;
      TextView heroGlassDate = ViewBindings.findChildViewById(rootView, id);
      if (heroGlassDate == null) {
        break missingId;
      }

      id = R.id.heroGlassTime;
      TextView heroGlassTime = ViewBindings.findChildViewById(rootView, id);
      if (heroGlassTime == null) {
        break missingId;
      }

      id = R.id.heroGlassWeek;
      TextView heroGlassWeek = ViewBindings.findChildViewById(rootView, id);
      if (heroGlassWeek == null) {
        break missingId;
      }

      LinearLayout heroGreet = ViewBindings.findChildViewById(rootView, R.id.heroGreet);

      id = R.id.heroSkyBackground;
      ImageView heroSkyBackground = ViewBindings.findChildViewById(rootView, id);
      if (heroSkyBackground == null) {
        break missingId;
      }

      LinearLayout heroWeather = ViewBindings.findChildViewById(rootView, R.id.heroWeather);

      FrameLayout photoCard = ViewBindings.findChildViewById(rootView, R.id.photoCard);

      LinearLayout qkCard = ViewBindings.findChildViewById(rootView, R.id.qkCard);

      LinearLayout qkLabor = ViewBindings.findChildViewById(rootView, R.id.qkLabor);

      LinearLayout qkPower = ViewBindings.findChildViewById(rootView, R.id.qkPower);

      LinearLayout qkRating = ViewBindings.findChildViewById(rootView, R.id.qkRating);

      View trendBar0 = ViewBindings.findChildViewById(rootView, R.id.trendBar0);

      View trendBar1 = ViewBindings.findChildViewById(rootView, R.id.trendBar1);

      View trendBar2 = ViewBindings.findChildViewById(rootView, R.id.trendBar2);

      View trendBar3 = ViewBindings.findChildViewById(rootView, R.id.trendBar3);

      View trendBar4 = ViewBindings.findChildViewById(rootView, R.id.trendBar4);

      View trendBar5 = ViewBindings.findChildViewById(rootView, R.id.trendBar5);

      View trendBar6 = ViewBindings.findChildViewById(rootView, R.id.trendBar6);

      id = R.id.tvCardBalance;
      TextView tvCardBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvCardBalance == null) {
        break missingId;
      }

      id = R.id.tvCardDetail;
      TextView tvCardDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvCardDetail == null) {
        break missingId;
      }

      id = R.id.tvCardNo;
      TextView tvCardNo = ViewBindings.findChildViewById(rootView, id);
      if (tvCardNo == null) {
        break missingId;
      }

      id = R.id.tvCardTodayCost;
      TextView tvCardTodayCost = ViewBindings.findChildViewById(rootView, id);
      if (tvCardTodayCost == null) {
        break missingId;
      }

      TextView tvChipsSummary = ViewBindings.findChildViewById(rootView, R.id.tvChipsSummary);

      TextView tvGrabSub = ViewBindings.findChildViewById(rootView, R.id.tvGrabSub);

      TextView tvGrabTitle = ViewBindings.findChildViewById(rootView, R.id.tvGrabTitle);

      TextView tvGreetHello = ViewBindings.findChildViewById(rootView, R.id.tvGreetHello);

      TextView tvGreetSub = ViewBindings.findChildViewById(rootView, R.id.tvGreetSub);

      id = R.id.tvNextCourseCountdown;
      TextView tvNextCourseCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvNextCourseCountdown == null) {
        break missingId;
      }

      id = R.id.tvNextCourseHeader;
      TextView tvNextCourseHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvNextCourseHeader == null) {
        break missingId;
      }

      id = R.id.tvNextCourseLocation;
      TextView tvNextCourseLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvNextCourseLocation == null) {
        break missingId;
      }

      id = R.id.tvNextCourseName;
      TextView tvNextCourseName = ViewBindings.findChildViewById(rootView, id);
      if (tvNextCourseName == null) {
        break missingId;
      }

      TextView tvWeatherText = ViewBindings.findChildViewById(rootView, R.id.tvWeatherText);

      TextView tvWeekTotal = ViewBindings.findChildViewById(rootView, R.id.tvWeekTotal);

      // Reached only when every required lookup succeeded. The cast throws ClassCastException if
      // rootView is not a ScrollView.
      return new FragmentTodayBinding((ScrollView) rootView, cardCampusCard, cardGrabPlan,
          cardNextCourse, chipCourse1, chipCourse2, chipCourse3, chipGrabState, chipsRow,
          heroGlassBackdrop, heroGlassClock, heroGlassDate, heroGlassTime, heroGlassWeek,
          heroGreet, heroSkyBackground, heroWeather, photoCard, qkCard, qkLabor, qkPower,
          qkRating, trendBar0, trendBar1, trendBar2, trendBar3, trendBar4, trendBar5, trendBar6,
          tvCardBalance, tvCardDetail, tvCardNo, tvCardTodayCost, tvChipsSummary, tvGrabSub,
          tvGrabTitle, tvGreetHello, tvGreetSub, tvNextCourseCountdown, tvNextCourseHeader,
          tvNextCourseLocation, tvNextCourseName, tvWeatherText, tvWeekTotal);
    }
    // Turns the numeric id into its resource name. For example, if only cardNextCourse is missing,
    // id still holds R.id.cardNextCourse and the name comes back in package:id/cardNextCourse
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers get no compile-time prompt to handle it. The message names the missing
    // view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
