/*
 * Wraps the activity_main layout in twenty-two typed references under a LinearLayout root. These
 * include two RecyclerViews, hero, empty, loading and notice views, and a ViewStub. inflate builds
 * the tree and hands the root to bind. bind finds each view by id in field order and either
 * returns an immutable holder or throws for the first absent one. Adapters, layout managers and
 * stub inflation are left to the caller, which reaches everything through the public fields and
 * getRoot.
 */
package br.com.sysarix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.sysarix.R;

/**
 * Every field is final and filled once by the private constructor through bind, so none of them is
 * null.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView brand;

  /**
   * Only the RecyclerView is held; bind sets no adapter or layout manager on cardList or menuList.
   */
  @NonNull
  public final RecyclerView cardList;

  @NonNull
  public final FrameLayout catalogArtwork;

  @NonNull
  public final Button emptyAction;

  @NonNull
  public final TextView emptyMessage;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final FrameLayout heroContainer;

  @NonNull
  public final TextView heroGroup;

  @NonNull
  public final ImageView heroImage;

  /**
   * Typed as plain View, so any widget class with this id is accepted.
   */
  @NonNull
  public final View heroScrim;

  @NonNull
  public final TextView heroSubtitle;

  @NonNull
  public final TextView heroTitle;

  /**
   * This stays a reference to the stub itself. After inflate() the stub removes itself from its
   * parent, so this field then points at a detached stub. The inflated view is the one returned by
   * that call.
   */
  @NonNull
  public final ViewStub liveBrowserStub;

  @NonNull
  public final LinearLayout loadingState;

  @NonNull
  public final LinearLayout menu;

  @NonNull
  public final RecyclerView menuList;

  @NonNull
  public final Button noticeAction;

  @NonNull
  public final LinearLayout noticeBar;

  @NonNull
  public final TextView noticeText;

  @NonNull
  public final TextView sourceLabel;

  @NonNull
  public final TextView statusBadge;

  /**
   * Takes the twenty-two views in the same order bind looks them up.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView brand,
      @NonNull RecyclerView cardList, @NonNull FrameLayout catalogArtwork,
      @NonNull Button emptyAction, @NonNull TextView emptyMessage,
      @NonNull LinearLayout emptyState, @NonNull TextView emptyTitle,
      @NonNull FrameLayout heroContainer, @NonNull TextView heroGroup,
      @NonNull ImageView heroImage, @NonNull View heroScrim, @NonNull TextView heroSubtitle,
      @NonNull TextView heroTitle, @NonNull ViewStub liveBrowserStub,
      @NonNull LinearLayout loadingState, @NonNull LinearLayout menu,
      @NonNull RecyclerView menuList, @NonNull Button noticeAction,
      @NonNull LinearLayout noticeBar, @NonNull TextView noticeText,
      @NonNull TextView sourceLabel, @NonNull TextView statusBadge) {
    this.rootView = rootView;
    this.brand = brand;
    this.cardList = cardList;
    this.catalogArtwork = catalogArtwork;
    this.emptyAction = emptyAction;
    this.emptyMessage = emptyMessage;
    this.emptyState = emptyState;
    this.emptyTitle = emptyTitle;
    this.heroContainer = heroContainer;
    this.heroGroup = heroGroup;
    this.heroImage = heroImage;
    this.heroScrim = heroScrim;
    this.heroSubtitle = heroSubtitle;
    this.heroTitle = heroTitle;
    this.liveBrowserStub = liveBrowserStub;
    this.loadingState = loadingState;
    this.menu = menu;
    this.menuList = menuList;
    this.noticeAction = noticeAction;
    this.noticeBar = noticeBar;
    this.noticeText = noticeText;
    this.sourceLabel = sourceLabel;
    this.statusBadge = statusBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree with no parent and leaves it unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A parent, if given, only resolves the root's layout parameters. attachToRoot is false so
    // inflate returns the LinearLayout root rather than parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Adding the root by hand needs a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id for the error below.
    int id;
    // Lookups run alphabetically from brand to statusBadge. Each failure jumps past the
    // constructor to the error built from id.
    missingId: {
      id = R.id.brand;
      TextView brand = ViewBindings.findChildViewById(rootView, id);
      if (brand == null) {
        break missingId;
      }

      id = R.id.cardList;
      RecyclerView cardList = ViewBindings.findChildViewById(rootView, id);
      if (cardList == null) {
        break missingId;
      }

      id = R.id.catalogArtwork;
      FrameLayout catalogArtwork = ViewBindings.findChildViewById(rootView, id);
      if (catalogArtwork == null) {
        break missingId;
      }

      id = R.id.emptyAction;
      Button emptyAction = ViewBindings.findChildViewById(rootView, id);
      if (emptyAction == null) {
        break missingId;
      }

      id = R.id.emptyMessage;
      TextView emptyMessage = ViewBindings.findChildViewById(rootView, id);
      if (emptyMessage == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.emptyTitle;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.heroContainer;
      FrameLayout heroContainer = ViewBindings.findChildViewById(rootView, id);
      if (heroContainer == null) {
        break missingId;
      }

      id = R.id.heroGroup;
      TextView heroGroup = ViewBindings.findChildViewById(rootView, id);
      if (heroGroup == null) {
        break missingId;
      }

      id = R.id.heroImage;
      ImageView heroImage = ViewBindings.findChildViewById(rootView, id);
      if (heroImage == null) {
        break missingId;
      }

      id = R.id.heroScrim;
      View heroScrim = ViewBindings.findChildViewById(rootView, id);
      if (heroScrim == null) {
        break missingId;
      }

      id = R.id.heroSubtitle;
      TextView heroSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (heroSubtitle == null) {
        break missingId;
      }

      id = R.id.heroTitle;
      TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
      if (heroTitle == null) {
        break missingId;
      }

      id = R.id.liveBrowserStub;
      // The stub is found only while it is still in the tree. Once it has been inflated it is
      // gone, so bind must run on a tree whose stub has not been inflated yet.
      ViewStub liveBrowserStub = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowserStub == null) {
        break missingId;
      }

      id = R.id.loadingState;
      LinearLayout loadingState = ViewBindings.findChildViewById(rootView, id);
      if (loadingState == null) {
        break missingId;
      }

      id = R.id.menu;
      // The container menu and the list menuList are looked up as separate ids, and both are
      // required.
      LinearLayout menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.menuList;
      RecyclerView menuList = ViewBindings.findChildViewById(rootView, id);
      if (menuList == null) {
        break missingId;
      }

      id = R.id.noticeAction;
      Button noticeAction = ViewBindings.findChildViewById(rootView, id);
      if (noticeAction == null) {
        break missingId;
      }

      id = R.id.noticeBar;
      LinearLayout noticeBar = ViewBindings.findChildViewById(rootView, id);
      if (noticeBar == null) {
        break missingId;
      }

      id = R.id.noticeText;
      TextView noticeText = ViewBindings.findChildViewById(rootView, id);
      if (noticeText == null) {
        break missingId;
      }

      id = R.id.sourceLabel;
      TextView sourceLabel = ViewBindings.findChildViewById(rootView, id);
      if (sourceLabel == null) {
        break missingId;
      }

      id = R.id.statusBadge;
      TextView statusBadge = ViewBindings.findChildViewById(rootView, id);
      if (statusBadge == null) {
        break missingId;
      }

      // The LinearLayout cast happens only after all twenty-two lookups succeeded. A root of
      // another type fails here with ClassCastException.
      return new ActivityMainBinding((LinearLayout) rootView, brand, cardList, catalogArtwork,
          emptyAction, emptyMessage, emptyState, emptyTitle, heroContainer, heroGroup, heroImage,
          heroScrim, heroSubtitle, heroTitle, liveBrowserStub, loadingState, menu, menuList,
          noticeAction, noticeBar, noticeText, sourceLabel, statusBadge);
    }
    // getResourceName yields the package:type/entry form, so a missing menu reads "Missing
    // required view with ID: br.com.sysarix:id/menu". Only the first missing id in field
    // order is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
