/*
 * Binds the catalog pager layout, with previous and next buttons and page and total text views
 * under a LinearLayout root, to typed references. inflate inflates the layout and hands the root
 * to bind. bind looks up each of the four views and throws if any is missing, so a returned
 * binding always has every field set.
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
 * Fields are final and set once in the private constructor, which only bind calls.
 */
public final class ItemCatalogPagerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button catalogNext;

  @NonNull
  public final TextView catalogPage;

  @NonNull
  public final Button catalogPrevious;

  @NonNull
  public final TextView catalogTotal;

  private ItemCatalogPagerBinding(@NonNull LinearLayout rootView, @NonNull Button catalogNext,
      @NonNull TextView catalogPage, @NonNull Button catalogPrevious,
      @NonNull TextView catalogTotal) {
    this.rootView = rootView;
    this.catalogNext = catalogNext;
    this.catalogPage = catalogPage;
    this.catalogPrevious = catalogPrevious;
    this.catalogTotal = catalogTotal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCatalogPagerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root stays detached and has no
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCatalogPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params during inflation; attaching happens below via addView,
    // so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_catalog_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCatalogPagerBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its resource name.
    int id;
    // A failed lookup breaks to the shared error path; finding all four returns from inside the
    // block.
    missingId: {
      // Lookups stop at the first miss in this order, so missing both catalogPage and catalogTotal
      // reports catalogPage.
      id = R.id.catalogNext;
      Button catalogNext = ViewBindings.findChildViewById(rootView, id);
      if (catalogNext == null) {
        break missingId;
      }

      id = R.id.catalogPage;
      TextView catalogPage = ViewBindings.findChildViewById(rootView, id);
      if (catalogPage == null) {
        break missingId;
      }

      id = R.id.catalogPrevious;
      Button catalogPrevious = ViewBindings.findChildViewById(rootView, id);
      if (catalogPrevious == null) {
        break missingId;
      }

      id = R.id.catalogTotal;
      TextView catalogTotal = ViewBindings.findChildViewById(rootView, id);
      if (catalogTotal == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout; it runs only after
      // every lookup succeeded.
      return new ItemCatalogPagerBinding((LinearLayout) rootView, catalogNext, catalogPage,
          catalogPrevious, catalogTotal);
    }
    // id holds the ID of the failed lookup, which is resolved to a readable resource name for the
    // exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
