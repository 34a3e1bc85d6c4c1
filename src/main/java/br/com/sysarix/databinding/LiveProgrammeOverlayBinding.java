/*
 * Connects the live_programme_overlay layout to typed fields for a programme's description, image,
 * now text, open button and progress bar. inflate builds the tree and hands it to bind, which
 * resolves five children by id and treats the root as the overlay container. A child missing from
 * the layout stops binding with an exception naming it. The holder keeps every view in final
 * fields for the life of the binding.
 */
package br.com.sysarix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.sysarix.R;

public final class LiveProgrammeOverlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView epgDescription;

  @NonNull
  public final ImageView epgImage;

  @NonNull
  public final TextView epgNow;

  @NonNull
  public final Button epgOpen;

  @NonNull
  public final LinearLayout epgOverlay;

  @NonNull
  public final ProgressBar epgProgress;

  private LiveProgrammeOverlayBinding(@NonNull LinearLayout rootView,
      @NonNull TextView epgDescription, @NonNull ImageView epgImage, @NonNull TextView epgNow,
      @NonNull Button epgOpen, @NonNull LinearLayout epgOverlay, @NonNull ProgressBar epgProgress) {
    this.rootView = rootView;
    this.epgDescription = epgDescription;
    this.epgImage = epgImage;
    this.epgNow = epgNow;
    this.epgOpen = epgOpen;
    this.epgOverlay = epgOverlay;
    this.epgProgress = epgProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LiveProgrammeOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LiveProgrammeOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is done after inflation so the inflater returns this layout's root, which bind needs
    // as the search base for the children.
    View root = inflater.inflate(R.layout.live_programme_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LiveProgrammeOverlayBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run description, image, now, open, progress; if epgNow is absent, id is R.id.epgNow
    // when the block breaks, and epgOpen and epgProgress are not searched.
    missingId: {
      id = R.id.epgDescription;
      TextView epgDescription = ViewBindings.findChildViewById(rootView, id);
      if (epgDescription == null) {
        break missingId;
      }

      id = R.id.epgImage;
      ImageView epgImage = ViewBindings.findChildViewById(rootView, id);
      if (epgImage == null) {
        break missingId;
      }

      id = R.id.epgNow;
      TextView epgNow = ViewBindings.findChildViewById(rootView, id);
      if (epgNow == null) {
        break missingId;
      }

      id = R.id.epgOpen;
      Button epgOpen = ViewBindings.findChildViewById(rootView, id);
      if (epgOpen == null) {
        break missingId;
      }

      // The overlay is the root itself cast to LinearLayout, so epgOverlay and getRoot() are the
      // same view; hiding one hides the whole layout.
      LinearLayout epgOverlay = (LinearLayout) rootView;

      id = R.id.epgProgress;
      ProgressBar epgProgress = ViewBindings.findChildViewById(rootView, id);
      if (epgProgress == null) {
        break missingId;
      }

      return new LiveProgrammeOverlayBinding((LinearLayout) rootView, epgDescription, epgImage,
          epgNow, epgOpen, epgOverlay, epgProgress);
    }
    // Builds the error from the resource name of the first missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
