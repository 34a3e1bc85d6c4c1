/*
 * Connects the item_menu layout to typed view fields. inflate builds the view tree and passes it
 * to bind, which looks up the icon and label by id and stores them with the root in final fields.
 * A view inflated elsewhere can go straight to bind. Either way, a missing child ends in an
 * exception that names its resource.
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

public final class ItemMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView menuIcon;

  @NonNull
  public final LinearLayout menuItemRoot;

  @NonNull
  public final TextView menuLabel;

  private ItemMenuBinding(@NonNull LinearLayout rootView, @NonNull TextView menuIcon,
      @NonNull LinearLayout menuItemRoot, @NonNull TextView menuLabel) {
    this.rootView = rootView;
    this.menuIcon = menuIcon;
    this.menuItemRoot = menuItemRoot;
    this.menuLabel = menuLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, but attaching is done by hand below, so bind always
    // receives the layout's own root and not the parent.
    View root = inflater.inflate(R.layout.item_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMenuBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it holding the id that was not found; with
    // menuIcon present but menuLabel absent, the message names the menuLabel resource.
    missingId: {
      id = R.id.menuIcon;
      TextView menuIcon = ViewBindings.findChildViewById(rootView, id);
      if (menuIcon == null) {
        break missingId;
      }

      // The root itself is the menu item, so menuItemRoot and getRoot() return the same view.
      LinearLayout menuItemRoot = (LinearLayout) rootView;

      id = R.id.menuLabel;
      TextView menuLabel = ViewBindings.findChildViewById(rootView, id);
      if (menuLabel == null) {
        break missingId;
      }

      return new ItemMenuBinding((LinearLayout) rootView, menuIcon, menuItemRoot, menuLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
