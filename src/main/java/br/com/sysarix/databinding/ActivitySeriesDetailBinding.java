/*
 * Binds the series detail layout to typed references under a LinearLayout root. The views are back
 * and resume buttons, a cover image, an episodes ListView, a seasons LinearLayout and status,
 * synopsis and title text views. inflate inflates the layout and passes the root to bind; bind can
 * also be applied to an already inflated view. bind either returns a binding in which every field
 * is non-null or throws, naming the first missing view.
 */
package br.com.sysarix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.sysarix.R;

/**
 * The fields are final and set only through the private constructor that bind calls, so a binding
 * always reflects one view tree.
 */
public final class ActivitySeriesDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button seriesBack;

  @NonNull
  public final ImageView seriesCover;

  @NonNull
  public final ListView seriesEpisodes;

  @NonNull
  public final Button seriesResume;

  /**
   * Typed as a LinearLayout rather than a list, so code filling it must add child views itself.
   */
  @NonNull
  public final LinearLayout seriesSeasons;

  @NonNull
  public final TextView seriesStatus;

  @NonNull
  public final TextView seriesSynopsis;

  @NonNull
  public final TextView seriesTitle;

  private ActivitySeriesDetailBinding(@NonNull LinearLayout rootView, @NonNull Button seriesBack,
      @NonNull ImageView seriesCover, @NonNull ListView seriesEpisodes,
      @NonNull Button seriesResume, @NonNull LinearLayout seriesSeasons,
      @NonNull TextView seriesStatus, @NonNull TextView seriesSynopsis,
      @NonNull TextView seriesTitle) {
    this.rootView = rootView;
    this.seriesBack = seriesBack;
    this.seriesCover = seriesCover;
    this.seriesEpisodes = seriesEpisodes;
    this.seriesResume = seriesResume;
    this.seriesSeasons = seriesSeasons;
    this.seriesStatus = seriesStatus;
    this.seriesSynopsis = seriesSynopsis;
    this.seriesTitle = seriesTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySeriesDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and false, leaving the root detached with no
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySeriesDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout params; the root is added by hand below when attachToParent
    // is true, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_series_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySeriesDetailBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its resource name.
    int id;
    // Every failed null check breaks out of this block to the shared error path, and a full
    // success returns from inside it.
    missingId: {
      // The order fixes which view is reported when several are absent: missing both seriesBack
      // and seriesTitle reports seriesBack.
      id = R.id.seriesBack;
      Button seriesBack = ViewBindings.findChildViewById(rootView, id);
      if (seriesBack == null) {
        break missingId;
      }

      id = R.id.seriesCover;
      ImageView seriesCover = ViewBindings.findChildViewById(rootView, id);
      if (seriesCover == null) {
        break missingId;
      }

      id = R.id.seriesEpisodes;
      ListView seriesEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (seriesEpisodes == null) {
        break missingId;
      }

      id = R.id.seriesResume;
      Button seriesResume = ViewBindings.findChildViewById(rootView, id);
      if (seriesResume == null) {
        break missingId;
      }

      id = R.id.seriesSeasons;
      LinearLayout seriesSeasons = ViewBindings.findChildViewById(rootView, id);
      if (seriesSeasons == null) {
        break missingId;
      }

      id = R.id.seriesStatus;
      TextView seriesStatus = ViewBindings.findChildViewById(rootView, id);
      if (seriesStatus == null) {
        break missingId;
      }

      id = R.id.seriesSynopsis;
      TextView seriesSynopsis = ViewBindings.findChildViewById(rootView, id);
      if (seriesSynopsis == null) {
        break missingId;
      }

      id = R.id.seriesTitle;
      TextView seriesTitle = ViewBindings.findChildViewById(rootView, id);
      if (seriesTitle == null) {
        break missingId;
      }

      // All eight lookups succeeded by here; the cast throws ClassCastException if the root is not
      // a LinearLayout.
      return new ActivitySeriesDetailBinding((LinearLayout) rootView, seriesBack, seriesCover,
          seriesEpisodes, seriesResume, seriesSeasons, seriesStatus, seriesSynopsis, seriesTitle);
    }
    // id holds the ID of the failed lookup, which is resolved to its resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
