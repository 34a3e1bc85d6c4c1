/*
 * Binds the player screen layout to nineteen typed references under a LinearLayout root. These
 * cover the epg text views, close button, ListView and panel, the cast controls and status, the
 * error and loading sections with their texts, the retry and return buttons, the title and a
 * media3 PlayerView. Both inflate overloads inflate the layout and hand the root to bind. bind
 * checks every view and then builds the immutable binding, so the activity can read fields without
 * finding each view again. The layout must contain every one of these IDs, or binding fails.
 */
package br.com.sysarix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.sysarix.R;

/**
 * There are no optional views here: bind rejects the layout if any of the nineteen IDs is absent,
 * so each public field is guaranteed non-null.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView epgChannel;

  @NonNull
  public final Button epgClose;

  @NonNull
  public final ListView epgDay;

  @NonNull
  public final TextView epgNext;

  @NonNull
  public final LinearLayout epgPanel;

  /**
   * playerCast is a MediaRouteButton from androidx.mediarouter. playerRemoteRoute below is a plain
   * ImageButton, and bind requires both to exist.
   */
  @NonNull
  public final MediaRouteButton playerCast;

  @NonNull
  public final FrameLayout playerCastControls;

  @NonNull
  public final TextView playerCastStatus;

  @NonNull
  public final LinearLayout playerError;

  @NonNull
  public final TextView playerErrorMessage;

  @NonNull
  public final TextView playerErrorTitle;

  @NonNull
  public final LinearLayout playerLoading;

  @NonNull
  public final TextView playerLoadingText;

  @NonNull
  public final ImageButton playerRemoteRoute;

  @NonNull
  public final Button playerRetry;

  @NonNull
  public final Button playerReturn;

  @NonNull
  public final TextView playerTitle;

  /**
   * A PlayerView from androidx.media3.ui; bind looks it up last, so a layout missing earlier views
   * reports those before this one.
   */
  @NonNull
  public final PlayerView playerView;

  private ActivityPlayerBinding(@NonNull LinearLayout rootView, @NonNull TextView epgChannel,
      @NonNull Button epgClose, @NonNull ListView epgDay, @NonNull TextView epgNext,
      @NonNull LinearLayout epgPanel, @NonNull MediaRouteButton playerCast,
      @NonNull FrameLayout playerCastControls, @NonNull TextView playerCastStatus,
      @NonNull LinearLayout playerError, @NonNull TextView playerErrorMessage,
      @NonNull TextView playerErrorTitle, @NonNull LinearLayout playerLoading,
      @NonNull TextView playerLoadingText, @NonNull ImageButton playerRemoteRoute,
      @NonNull Button playerRetry, @NonNull Button playerReturn, @NonNull TextView playerTitle,
      @NonNull PlayerView playerView) {
    this.rootView = rootView;
    this.epgChannel = epgChannel;
    this.epgClose = epgClose;
    this.epgDay = epgDay;
    this.epgNext = epgNext;
    this.epgPanel = epgPanel;
    this.playerCast = playerCast;
    this.playerCastControls = playerCastControls;
    this.playerCastStatus = playerCastStatus;
    this.playerError = playerError;
    this.playerErrorMessage = playerErrorMessage;
    this.playerErrorTitle = playerErrorTitle;
    this.playerLoading = playerLoading;
    this.playerLoadingText = playerLoadingText;
    this.playerRemoteRoute = playerRemoteRoute;
    this.playerRetry = playerRetry;
    this.playerReturn = playerReturn;
    this.playerTitle = playerTitle;
    this.playerView = playerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the root's layout params are not derived
    // from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false here so the inflater returns the layout root itself; the
    // optional addView below attaches it and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its resource name.
    int id;
    // The labelled block gives a single exit for every failed lookup: each null check breaks out
    // to the error path, while success returns from inside the block.
    missingId: {
      // Lookups run in this fixed order and stop at the first miss, so if both epgNext and
      // playerView are absent only epgNext is reported.
      id = R.id.epgChannel;
      TextView epgChannel = ViewBindings.findChildViewById(rootView, id);
      if (epgChannel == null) {
        break missingId;
      }

      id = R.id.epgClose;
      Button epgClose = ViewBindings.findChildViewById(rootView, id);
      if (epgClose == null) {
        break missingId;
      }

      id = R.id.epgDay;
      ListView epgDay = ViewBindings.findChildViewById(rootView, id);
      if (epgDay == null) {
        break missingId;
      }

      id = R.id.epgNext;
      TextView epgNext = ViewBindings.findChildViewById(rootView, id);
      if (epgNext == null) {
        break missingId;
      }

      id = R.id.epgPanel;
      LinearLayout epgPanel = ViewBindings.findChildViewById(rootView, id);
      if (epgPanel == null) {
        break missingId;
      }

      id = R.id.playerCast;
      MediaRouteButton playerCast = ViewBindings.findChildViewById(rootView, id);
      if (playerCast == null) {
        break missingId;
      }

      id = R.id.playerCastControls;
      FrameLayout playerCastControls = ViewBindings.findChildViewById(rootView, id);
      if (playerCastControls == null) {
        break missingId;
      }

      id = R.id.playerCastStatus;
      TextView playerCastStatus = ViewBindings.findChildViewById(rootView, id);
      if (playerCastStatus == null) {
        break missingId;
      }

      id = R.id.playerError;
      LinearLayout playerError = ViewBindings.findChildViewById(rootView, id);
      if (playerError == null) {
        break missingId;
      }

      id = R.id.playerErrorMessage;
      TextView playerErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (playerErrorMessage == null) {
        break missingId;
      }

      id = R.id.playerErrorTitle;
      TextView playerErrorTitle = ViewBindings.findChildViewById(rootView, id);
      if (playerErrorTitle == null) {
        break missingId;
      }

      id = R.id.playerLoading;
      LinearLayout playerLoading = ViewBindings.findChildViewById(rootView, id);
      if (playerLoading == null) {
        break missingId;
      }

      id = R.id.playerLoadingText;
      TextView playerLoadingText = ViewBindings.findChildViewById(rootView, id);
      if (playerLoadingText == null) {
        break missingId;
      }

      id = R.id.playerRemoteRoute;
      ImageButton playerRemoteRoute = ViewBindings.findChildViewById(rootView, id);
      if (playerRemoteRoute == null) {
        break missingId;
      }

      id = R.id.playerRetry;
      Button playerRetry = ViewBindings.findChildViewById(rootView, id);
      if (playerRetry == null) {
        break missingId;
      }

      id = R.id.playerReturn;
      Button playerReturn = ViewBindings.findChildViewById(rootView, id);
      if (playerReturn == null) {
        break missingId;
      }

      id = R.id.playerTitle;
      TextView playerTitle = ViewBindings.findChildViewById(rootView, id);
      if (playerTitle == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      // Reached only after all nineteen views were found; the cast throws ClassCastException if
      // the inflated root is not a LinearLayout.
      return new ActivityPlayerBinding((LinearLayout) rootView, epgChannel, epgClose, epgDay,
          epgNext, epgPanel, playerCast, playerCastControls, playerCastStatus, playerError,
          playerErrorMessage, playerErrorTitle, playerLoading, playerLoadingText, playerRemoteRoute,
          playerRetry, playerReturn, playerTitle, playerView);
    }
    // id was reassigned before each lookup, so it names the one that returned null;
    // getResourceName turns it into the readable resource name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
