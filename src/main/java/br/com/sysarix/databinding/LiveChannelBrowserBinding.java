/*
 * Connects the live_channel_browser layout to typed fields: a RecyclerView for the channel list, a
 * media3 PlayerView for the preview, status and title texts, and a fullscreen button. inflate
 * produces the tree and passes it to bind, which finds these five children by id and wraps them
 * with the root. Unlike the item layouts, none of the fields refers to the root itself, which is
 * reachable only through getRoot.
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
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.sysarix.R;

public final class LiveChannelBrowserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView liveChannelList;

  @NonNull
  public final Button liveFullscreen;

  @NonNull
  public final PlayerView livePreview;

  @NonNull
  public final TextView livePreviewStatus;

  @NonNull
  public final TextView livePreviewTitle;

  private LiveChannelBrowserBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView liveChannelList, @NonNull Button liveFullscreen,
      @NonNull PlayerView livePreview, @NonNull TextView livePreviewStatus,
      @NonNull TextView livePreviewTitle) {
    this.rootView = rootView;
    this.liveChannelList = liveChannelList;
    this.liveFullscreen = liveFullscreen;
    this.livePreview = livePreview;
    this.livePreviewStatus = livePreviewStatus;
    this.livePreviewTitle = livePreviewTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LiveChannelBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached; the caller adds getRoot() to a container later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LiveChannelBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attach set to false gives the root the parent's layout
    // params, then the flag is applied manually so the returned view stays the layout root.
    View root = inflater.inflate(R.layout.live_channel_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LiveChannelBrowserBinding bind(@NonNull View rootView) {
    int id;
    // Each required child is resolved in turn; the labeled block lets any failed lookup skip the
    // rest and fall through to the shared error path with id naming the failing view, such as
    // R.id.livePreview when the player view is missing.
    missingId: {
      id = R.id.liveChannelList;
      RecyclerView liveChannelList = ViewBindings.findChildViewById(rootView, id);
      if (liveChannelList == null) {
        break missingId;
      }

      id = R.id.liveFullscreen;
      Button liveFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (liveFullscreen == null) {
        break missingId;
      }

      id = R.id.livePreview;
      PlayerView livePreview = ViewBindings.findChildViewById(rootView, id);
      if (livePreview == null) {
        break missingId;
      }

      id = R.id.livePreviewStatus;
      TextView livePreviewStatus = ViewBindings.findChildViewById(rootView, id);
      if (livePreviewStatus == null) {
        break missingId;
      }

      id = R.id.livePreviewTitle;
      TextView livePreviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (livePreviewTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; the five children were all found
      // before this point.
      return new LiveChannelBrowserBinding((LinearLayout) rootView, liveChannelList, liveFullscreen,
          livePreview, livePreviewStatus, livePreviewTitle);
    }
    // Reached only through a break, so id is always the id of a view that findChildViewById
    // returned null for.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
