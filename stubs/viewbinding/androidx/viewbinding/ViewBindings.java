/*
 * Stand-in for androidx.viewbinding (not served by the registry): the lookup the generated
 * binding classes in br.com.sysarix.databinding call.
 */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

public final class ViewBindings {
  private ViewBindings() {}

  /**
   * Finds the view with this id below rootView, searching its children in order, so the root's own
   * id never matches. Gives null when none has it.
   */
  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) rootView;
    for (int index = 0; index < group.getChildCount(); index++) {
      View found = group.getChildAt(index).findViewById(id);
      if (found != null) {
        return (T) found;
      }
    }
    return null;
  }
}
