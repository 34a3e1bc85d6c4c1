/*
 * Connects the item_series_cover layout to typed fields for a card's image, initials, progress bar
 * and title. inflate creates the views and hands the root to bind, which resolves each child by id
 * in a fixed order. Any absent child stops binding with an exception that names the first missing
 * resource. Existing views can be bound without inflating.
 */
package br.com.sysarix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.sysarix.R;

public final class ItemSeriesCoverBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cardImage;

  @NonNull
  public final TextView cardInitials;

  @NonNull
  public final ProgressBar cardProgress;

  @NonNull
  public final LinearLayout cardRoot;

  @NonNull
  public final TextView cardTitle;

  private ItemSeriesCoverBinding(@NonNull LinearLayout rootView, @NonNull ImageView cardImage,
      @NonNull TextView cardInitials, @NonNull ProgressBar cardProgress,
      @NonNull LinearLayout cardRoot, @NonNull TextView cardTitle) {
    this.rootView = rootView;
    this.cardImage = cardImage;
    this.cardInitials = cardInitials;
    this.cardProgress = cardProgress;
    this.cardRoot = cardRoot;
    this.cardTitle = cardTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSeriesCoverBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout params from a container, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSeriesCoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is deliberately not passed to the inflater, because then inflate would return
    // the parent instead of this layout's root, and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.item_series_cover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSeriesCoverBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run image, initials, progress, title; for example, if image and initials resolve
    // but progress does not, the block exits with id equal to R.id.cardProgress and title is never
    // searched.
    missingId: {
      id = R.id.cardImage;
      ImageView cardImage = ViewBindings.findChildViewById(rootView, id);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.cardInitials;
      TextView cardInitials = ViewBindings.findChildViewById(rootView, id);
      if (cardInitials == null) {
        break missingId;
      }

      id = R.id.cardProgress;
      ProgressBar cardProgress = ViewBindings.findChildViewById(rootView, id);
      if (cardProgress == null) {
        break missingId;
      }

      // cardRoot is the root cast to LinearLayout, so a root of any other type fails here with
      // ClassCastException.
      LinearLayout cardRoot = (LinearLayout) rootView;

      id = R.id.cardTitle;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      return new ItemSeriesCoverBinding((LinearLayout) rootView, cardImage, cardInitials,
          cardProgress, cardRoot, cardTitle);
    }
    // getResourceName turns the numeric id into its resource name so the message reads as the
    // layout's id rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
