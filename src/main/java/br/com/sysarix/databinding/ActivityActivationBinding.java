/*
 * Wraps the activity_activation layout in typed references. The inflate overloads build the view
 * tree from the layout resource and pass its root to bind. bind looks up eight required child
 * views by id and stores them, with the ScrollView root, in one immutable holder. bind also works
 * on a tree inflated elsewhere. After construction nothing is looked up again, so every field
 * stays tied to the tree that was bound.
 */
package br.com.sysarix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.sysarix.R;

/**
 * Every field is final and set once by the private constructor, and only bind calls it, so an
 * instance never exists with one of its views missing.
 */
public final class ActivityActivationBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it typed as ScrollView rather than
   * plain View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button checkButton;

  @NonNull
  public final TextView deviceCode;

  @NonNull
  public final TextView manualHint;

  @NonNull
  public final ImageView qrImage;

  @NonNull
  public final ProgressBar qrProgress;

  @NonNull
  public final TextView remaining;

  @NonNull
  public final TextView status;

  @NonNull
  public final Button whatsappButton;

  private ActivityActivationBinding(@NonNull ScrollView rootView, @NonNull Button checkButton,
      @NonNull TextView deviceCode, @NonNull TextView manualHint, @NonNull ImageView qrImage,
      @NonNull ProgressBar qrProgress, @NonNull TextView remaining, @NonNull TextView status,
      @NonNull Button whatsappButton) {
    this.rootView = rootView;
    this.checkButton = checkButton;
    this.deviceCode = deviceCode;
    this.manualHint = manualHint;
    this.qrImage = qrImage;
    this.qrProgress = qrProgress;
    this.remaining = remaining;
    this.status = status;
    this.whatsappButton = whatsappButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the tree is built detached, with no parent for the
    // root's layout parameters to resolve against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the root's layout_ attributes become real layout parameters.
    // attachToRoot is false so that inflate returns the layout root itself rather than the parent,
    // which is the view bind expects.
    View root = inflater.inflate(R.layout.activity_activation, parent, false);
    // Attaching is done here by hand after inflating, so when attachToParent is true, parent must
    // not be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActivationBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.checkButton;
      Button checkButton = ViewBindings.findChildViewById(rootView, id);
      if (checkButton == null) {
        break missingId;
      }

      id = R.id.deviceCode;
      TextView deviceCode = ViewBindings.findChildViewById(rootView, id);
      if (deviceCode == null) {
        break missingId;
      }

      id = R.id.manualHint;
      TextView manualHint = ViewBindings.findChildViewById(rootView, id);
      if (manualHint == null) {
        break missingId;
      }

      id = R.id.qrImage;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      id = R.id.qrProgress;
      ProgressBar qrProgress = ViewBindings.findChildViewById(rootView, id);
      if (qrProgress == null) {
        break missingId;
      }

      id = R.id.remaining;
      TextView remaining = ViewBindings.findChildViewById(rootView, id);
      if (remaining == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.whatsappButton;
      Button whatsappButton = ViewBindings.findChildViewById(rootView, id);
      if (whatsappButton == null) {
        break missingId;
      }

      // Reached only when all eight lookups found a view. The cast assumes rootView is the
      // ScrollView at the top of activity_activation; any other view type fails here with
      // ClassCastException.
      return new ActivityActivationBinding((ScrollView) rootView, checkButton, deviceCode,
          manualHint, qrImage, qrProgress, remaining, status, whatsappButton);
    }
    // id still holds the lookup that failed, so only the first absent view in field order is
    // named. For example, if deviceCode and status are both missing, the message names deviceCode.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
