/*
 * Binds the group item layout, three text views for count, dot and label under a LinearLayout
 * root, to typed references. inflate inflates the layout and passes the root to bind, which
 * requires all three IDs and otherwise throws.
 */
package br.com.sysarix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.sysarix.R;

/**
 * Every public field is non-null once constructed, because bind is the only caller of the private
 * constructor and checks each view first.
 */
public final class ItemGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView groupCount;

  @NonNull
  public final TextView groupDot;

  @NonNull
  public final TextView groupLabel;

  private ItemGroupBinding(@NonNull LinearLayout rootView, @NonNull TextView groupCount,
      @NonNull TextView groupDot, @NonNull TextView groupLabel) {
    this.rootView = rootView;
    this.groupCount = groupCount;
    this.groupDot = groupDot;
    this.groupLabel = groupLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; the optional addView below needs a non-null parent.
    View root = inflater.inflate(R.layout.item_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its resource name.
    int id;
    // Each null result breaks to the error path, and success returns inside the block.
    missingId: {
      id = R.id.groupCount;
      TextView groupCount = ViewBindings.findChildViewById(rootView, id);
      if (groupCount == null) {
        break missingId;
      }

      id = R.id.groupDot;
      TextView groupDot = ViewBindings.findChildViewById(rootView, id);
      if (groupDot == null) {
        break missingId;
      }

      id = R.id.groupLabel;
      TextView groupLabel = ViewBindings.findChildViewById(rootView, id);
      if (groupLabel == null) {
        break missingId;
      }

      // Runs only when all three views were found; the cast throws ClassCastException if the root
      // is not a LinearLayout.
      return new ItemGroupBinding((LinearLayout) rootView, groupCount, groupDot, groupLabel);
    }
    // id names the lookup that failed; missing groupDot, for example, produces a message naming
    // groupDot's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
