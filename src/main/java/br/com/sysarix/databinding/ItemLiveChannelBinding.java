/*
 * Binds the live channel item layout to typed references. The fields and checks match
 * ItemCardBinding: an image, an initials text, a progress bar and a title, with cardRoot being the
 * LinearLayout root itself. inflate inflates the layout and passes the root to bind, which looks
 * up the four child views by ID, throws if any is absent and otherwise builds an immutable
 * binding.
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

/**
 * Built only by bind via the private constructor, so each field has been checked before use.
 */
public final class ItemLiveChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cardImage;

  @NonNull
  public final TextView cardInitials;

  @NonNull
  public final ProgressBar cardProgress;

  /**
   * Holds the root view itself, as bind assigns it from a cast of the root; it equals getRoot().
   */
  @NonNull
  public final LinearLayout cardRoot;

  @NonNull
  public final TextView cardTitle;

  private ItemLiveChannelBinding(@NonNull LinearLayout rootView, @NonNull ImageView cardImage,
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
  public static ItemLiveChannelBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root without layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLiveChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; attaching happens below and requires a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_live_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLiveChannelBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its resource name.
    int id;
    // The labelled block sends any failed lookup to the single error path below.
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

      // The root is taken directly rather than by ID lookup; the cast throws ClassCastException if
      // it is not a LinearLayout.
      LinearLayout cardRoot = (LinearLayout) rootView;

      id = R.id.cardTitle;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      // Reached only after all four ID lookups succeeded; the root fills both rootView and
      // cardRoot.
      return new ItemLiveChannelBinding((LinearLayout) rootView, cardImage, cardInitials,
          cardProgress, cardRoot, cardTitle);
    }
    // id holds the ID whose lookup returned null; for example, a layout without cardTitle yields a
    // message naming that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
