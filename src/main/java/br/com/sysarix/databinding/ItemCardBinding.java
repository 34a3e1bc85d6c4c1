/*
 * Binds a card item layout, made of an image, an initials text, a progress bar and a title under a
 * LinearLayout root, to typed references. inflate inflates the layout, optionally attaches it to a
 * parent, and then calls bind. bind finds the three children and the title by ID, and takes
 * cardRoot from the root view itself. The result is an immutable holder that callers can keep per
 * item.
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
 * Instances are built only by bind through the private constructor, after every required view has
 * been checked.
 */
public final class ItemCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cardImage;

  @NonNull
  public final TextView cardInitials;

  @NonNull
  public final ProgressBar cardProgress;

  /**
   * The same object as rootView, because bind assigns it by casting the root instead of looking it
   * up; cardRoot and getRoot() return the same view.
   */
  @NonNull
  public final LinearLayout cardRoot;

  @NonNull
  public final TextView cardTitle;

  private ItemCardBinding(@NonNull LinearLayout rootView, @NonNull ImageView cardImage,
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
  public static ItemCardBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching: the root is returned detached, without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; the check below attaches the root through addView, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its resource name.
    int id;
    // The labelled block funnels every failed lookup to the error path below, while success
    // returns inside it.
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

      // cardRoot is not looked up by ID; the root is used directly, and this cast fails with
      // ClassCastException if the root is not a LinearLayout.
      LinearLayout cardRoot = (LinearLayout) rootView;

      id = R.id.cardTitle;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      // All four lookups have succeeded, and the root is passed twice: as rootView and as
      // cardRoot.
      return new ItemCardBinding((LinearLayout) rootView, cardImage, cardInitials, cardProgress,
          cardRoot, cardTitle);
    }
    // id names the first view that could not be found; for example, a layout without cardProgress
    // yields a message naming that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
