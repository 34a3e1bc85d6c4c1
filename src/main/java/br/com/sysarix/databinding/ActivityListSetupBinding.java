/*
 * Wraps the activity_list_setup layout, a ScrollView holding two form containers plus inputs,
 * option buttons, actions and status views, in nineteen typed references. inflate builds the tree
 * and passes its root to bind. bind finds each view by id in a fixed order and either returns an
 * immutable holder or throws naming the first view it could not find. Only references are held:
 * text, visibility and listeners are left to the caller.
 */
package br.com.sysarix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.sysarix.R;

/**
 * All nineteen public fields are final and set only through bind, so a caller can use any of them
 * without a null check.
 */
public final class ActivityListSetupBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Bound as a FrameLayout; the lookup yields a ClassCastException rather than null if the view
   * with this id has another type.
   */
  @NonNull
  public final FrameLayout formContainer;

  /**
   * formUrl and formXtream are both required by bind regardless of which one the caller shows. The
   * binding does not record which is visible.
   */
  @NonNull
  public final LinearLayout formUrl;

  @NonNull
  public final LinearLayout formXtream;

  @NonNull
  public final EditText inputEpg;

  @NonNull
  public final EditText inputListName;

  @NonNull
  public final EditText inputPassword;

  @NonNull
  public final EditText inputServer;

  @NonNull
  public final EditText inputUrl;

  @NonNull
  public final EditText inputUser;

  /**
   * optionRow is bound alongside the two option buttons. The row and each button are looked up
   * separately, so each must exist.
   */
  @NonNull
  public final LinearLayout optionRow;

  @NonNull
  public final Button optionUrl;

  @NonNull
  public final Button optionXtream;

  @NonNull
  public final LinearLayout setupActions;

  @NonNull
  public final Button setupBack;

  @NonNull
  public final Button setupImport;

  /**
   * Held as a plain reference; showing or hiding the progress indicator is up to the caller.
   */
  @NonNull
  public final ProgressBar setupProgress;

  @NonNull
  public final TextView setupStatus;

  @NonNull
  public final TextView setupSubtitle;

  @NonNull
  public final TextView setupTitle;

  /**
   * Takes the nineteen views in the same order bind looks them up, which is also the field order.
   */
  private ActivityListSetupBinding(@NonNull ScrollView rootView,
      @NonNull FrameLayout formContainer, @NonNull LinearLayout formUrl,
      @NonNull LinearLayout formXtream, @NonNull EditText inputEpg, @NonNull EditText inputListName,
      @NonNull EditText inputPassword, @NonNull EditText inputServer, @NonNull EditText inputUrl,
      @NonNull EditText inputUser, @NonNull LinearLayout optionRow, @NonNull Button optionUrl,
      @NonNull Button optionXtream, @NonNull LinearLayout setupActions,
      @NonNull Button setupBack, @NonNull Button setupImport, @NonNull ProgressBar setupProgress,
      @NonNull TextView setupStatus, @NonNull TextView setupSubtitle, @NonNull TextView setupTitle) {
    this.rootView = rootView;
    this.formContainer = formContainer;
    this.formUrl = formUrl;
    this.formXtream = formXtream;
    this.inputEpg = inputEpg;
    this.inputListName = inputListName;
    this.inputPassword = inputPassword;
    this.inputServer = inputServer;
    this.inputUrl = inputUrl;
    this.inputUser = inputUser;
    this.optionRow = optionRow;
    this.optionUrl = optionUrl;
    this.optionXtream = optionXtream;
    this.setupActions = setupActions;
    this.setupBack = setupBack;
    this.setupImport = setupImport;
    this.setupProgress = setupProgress;
    this.setupStatus = setupStatus;
    this.setupSubtitle = setupSubtitle;
    this.setupTitle = setupTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityListSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the tree is built without a parent and left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityListSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to resolve the root's layout parameters. attachToRoot is false so
    // inflate returns the ScrollView root rather than parent.
    View root = inflater.inflate(R.layout.activity_list_setup, parent, false);
    // Attaching happens after inflating, so parent must not be null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds all nineteen ids, including views nested inside
   * containers such as formXtream. With duplicate ids, the first match in traversal order is used.
   */
  @NonNull
  public static ActivityListSetupBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id for the error below.
    int id;
    // The lookups run alphabetically by field name, so formContainer is checked first and
    // setupTitle last. Any break skips the constructor and goes to the error below.
    missingId: {
      id = R.id.formContainer;
      FrameLayout formContainer = ViewBindings.findChildViewById(rootView, id);
      if (formContainer == null) {
        break missingId;
      }

      id = R.id.formUrl;
      LinearLayout formUrl = ViewBindings.findChildViewById(rootView, id);
      if (formUrl == null) {
        break missingId;
      }

      id = R.id.formXtream;
      LinearLayout formXtream = ViewBindings.findChildViewById(rootView, id);
      if (formXtream == null) {
        break missingId;
      }

      id = R.id.inputEpg;
      EditText inputEpg = ViewBindings.findChildViewById(rootView, id);
      if (inputEpg == null) {
        break missingId;
      }

      id = R.id.inputListName;
      EditText inputListName = ViewBindings.findChildViewById(rootView, id);
      if (inputListName == null) {
        break missingId;
      }

      id = R.id.inputPassword;
      EditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.inputServer;
      EditText inputServer = ViewBindings.findChildViewById(rootView, id);
      if (inputServer == null) {
        break missingId;
      }

      id = R.id.inputUrl;
      EditText inputUrl = ViewBindings.findChildViewById(rootView, id);
      if (inputUrl == null) {
        break missingId;
      }

      id = R.id.inputUser;
      EditText inputUser = ViewBindings.findChildViewById(rootView, id);
      if (inputUser == null) {
        break missingId;
      }

      id = R.id.optionRow;
      LinearLayout optionRow = ViewBindings.findChildViewById(rootView, id);
      if (optionRow == null) {
        break missingId;
      }

      id = R.id.optionUrl;
      Button optionUrl = ViewBindings.findChildViewById(rootView, id);
      if (optionUrl == null) {
        break missingId;
      }

      id = R.id.optionXtream;
      Button optionXtream = ViewBindings.findChildViewById(rootView, id);
      if (optionXtream == null) {
        break missingId;
      }

      id = R.id.setupActions;
      LinearLayout setupActions = ViewBindings.findChildViewById(rootView, id);
      if (setupActions == null) {
        break missingId;
      }

      id = R.id.setupBack;
      Button setupBack = ViewBindings.findChildViewById(rootView, id);
      if (setupBack == null) {
        break missingId;
      }

      id = R.id.setupImport;
      Button setupImport = ViewBindings.findChildViewById(rootView, id);
      if (setupImport == null) {
        break missingId;
      }

      id = R.id.setupProgress;
      ProgressBar setupProgress = ViewBindings.findChildViewById(rootView, id);
      if (setupProgress == null) {
        break missingId;
      }

      id = R.id.setupStatus;
      TextView setupStatus = ViewBindings.findChildViewById(rootView, id);
      if (setupStatus == null) {
        break missingId;
      }

      id = R.id.setupSubtitle;
      TextView setupSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (setupSubtitle == null) {
        break missingId;
      }

      id = R.id.setupTitle;
      TextView setupTitle = ViewBindings.findChildViewById(rootView, id);
      if (setupTitle == null) {
        break missingId;
      }

      // The ScrollView cast runs last, so a tree with every id but a different root type fails
      // with ClassCastException, not with the missing-view message.
      return new ActivityListSetupBinding((ScrollView) rootView, formContainer, formUrl, formXtream,
          inputEpg, inputListName, inputPassword, inputServer, inputUrl, inputUser, optionRow,
          optionUrl, optionXtream, setupActions, setupBack, setupImport, setupProgress, setupStatus,
          setupSubtitle, setupTitle);
    }
    // id is whichever lookup broke out of the block. If inputUser and setupBack are both missing,
    // inputUser is reported because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
