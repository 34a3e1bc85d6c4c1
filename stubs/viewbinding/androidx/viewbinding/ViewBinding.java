/*
 * Stand-in for androidx.viewbinding (not served by the registry): the one member the generated
 * binding classes in br.com.sysarix.databinding implement.
 */
package androidx.viewbinding;

import android.view.View;

/** A typed holder of one inflated layout's views. */
public interface ViewBinding {
  /** The layout's root view. */
  View getRoot();
}
