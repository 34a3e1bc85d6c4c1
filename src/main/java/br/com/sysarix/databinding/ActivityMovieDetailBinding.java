/*
 * Binds the movie detail layout to typed, non-null references: two buttons, a cover image and two
 * text views under a ScrollView root. Both inflate overloads inflate the layout and pass its root
 * to bind, which finds each child by ID and builds the instance. bind can also be called directly
 * on a view that is already inflated. The references never change after construction, so callers
 * read the public fields instead of repeating lookups.
 */
package br.com.sysarix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.sysarix.R;

/**
 * The constructor is private, so every instance comes from bind, and by then every field has been
 * checked non-null.
 */
public final class ActivityMovieDetailBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button movieBack;

  @NonNull
  public final ImageView movieCover;

  @NonNull
  public final Button moviePlay;

  @NonNull
  public final TextView movieSynopsis;

  @NonNull
  public final TextView movieTitle;

  private ActivityMovieDetailBinding(@NonNull ScrollView rootView, @NonNull Button movieBack,
      @NonNull ImageView movieCover, @NonNull Button moviePlay, @NonNull TextView movieSynopsis,
      @NonNull TextView movieTitle) {
    this.rootView = rootView;
    this.movieBack = movieBack;
    this.movieCover = movieCover;
    this.moviePlay = moviePlay;
    this.movieSynopsis = movieSynopsis;
    this.movieTitle = movieTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMovieDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMovieDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can derive the root's layout params; attaching is
    // deferred to the check below, so attachToParent true with a null parent fails at addView with
    // a NullPointerException.
    View root = inflater.inflate(R.layout.activity_movie_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMovieDetailBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.movieBack;
      Button movieBack = ViewBindings.findChildViewById(rootView, id);
      if (movieBack == null) {
        break missingId;
      }

      id = R.id.movieCover;
      ImageView movieCover = ViewBindings.findChildViewById(rootView, id);
      if (movieCover == null) {
        break missingId;
      }

      id = R.id.moviePlay;
      Button moviePlay = ViewBindings.findChildViewById(rootView, id);
      if (moviePlay == null) {
        break missingId;
      }

      id = R.id.movieSynopsis;
      TextView movieSynopsis = ViewBindings.findChildViewById(rootView, id);
      if (movieSynopsis == null) {
        break missingId;
      }

      id = R.id.movieTitle;
      TextView movieTitle = ViewBindings.findChildViewById(rootView, id);
      if (movieTitle == null) {
        break missingId;
      }

      // This line runs only when all five lookups have succeeded; the cast throws
      // ClassCastException if the root is not a ScrollView.
      return new ActivityMovieDetailBinding((ScrollView) rootView, movieBack, movieCover, moviePlay,
          movieSynopsis, movieTitle);
    }
    // id still holds the ID whose lookup failed: a layout lacking movieCover breaks out with id
    // set to R.id.movieCover, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
