/*
 * Wraps the activity_home layout in typed references. inflate builds the tree and hands its root
 * to bind. bind finds four buttons and two text views by id under the LinearLayout root and keeps
 * them in an immutable holder, or throws naming the first view it cannot find. Callers use getRoot
 * for the screen content and the public fields to reach each view.
 */
package br.com.sysarix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.sysarix.R;

/**
 * The private constructor is reachable only through bind, so a held field is never null.
 */
public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button homeLists;

  @NonNull
  public final Button homeLive;

  @NonNull
  public final Button homeMovies;

  @NonNull
  public final Button homeSeries;

  @NonNull
  public final TextView homeStatus;

  @NonNull
  public final TextView homeTrial;

  private ActivityHomeBinding(@NonNull LinearLayout rootView, @NonNull Button homeLists,
      @NonNull Button homeLive, @NonNull Button homeMovies, @NonNull Button homeSeries,
      @NonNull TextView homeStatus, @NonNull TextView homeTrial) {
    this.rootView = rootView;
    this.homeLists = homeLists;
    this.homeLive = homeLive;
    this.homeMovies = homeMovies;
    this.homeSeries = homeSeries;
    this.homeStatus = homeStatus;
    this.homeTrial = homeTrial;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree with no parent and leaves it detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout root, not parent. The parent still
    // lets the root's layout parameters resolve.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    // Adding the view by hand needs a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds all six ids. The root itself must be a LinearLayout, or
   * the final cast throws.
   */
  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.homeLists;
      Button homeLists = ViewBindings.findChildViewById(rootView, id);
      if (homeLists == null) {
        break missingId;
      }

      id = R.id.homeLive;
      Button homeLive = ViewBindings.findChildViewById(rootView, id);
      if (homeLive == null) {
        break missingId;
      }

      id = R.id.homeMovies;
      Button homeMovies = ViewBindings.findChildViewById(rootView, id);
      if (homeMovies == null) {
        break missingId;
      }

      id = R.id.homeSeries;
      Button homeSeries = ViewBindings.findChildViewById(rootView, id);
      if (homeSeries == null) {
        break missingId;
      }

      id = R.id.homeStatus;
      TextView homeStatus = ViewBindings.findChildViewById(rootView, id);
      if (homeStatus == null) {
        break missingId;
      }

      id = R.id.homeTrial;
      TextView homeTrial = ViewBindings.findChildViewById(rootView, id);
      if (homeTrial == null) {
        break missingId;
      }

      // The cast runs only after every lookup succeeded, so a wrong root type is reported as
      // ClassCastException, not as a missing view.
      return new ActivityHomeBinding((LinearLayout) rootView, homeLists, homeLive, homeMovies,
          homeSeries, homeStatus, homeTrial);
    }
    // With homeLive and homeTrial both absent, id was set to homeLive when the block exited, so
    // that is the name reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
