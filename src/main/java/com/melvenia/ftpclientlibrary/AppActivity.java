/*
 * Base activity that applies the user's chosen theme, tracks its own destroyed, paused and focused
 * state, keeps one reusable Snackbar and shows at most one showcase tip at a time. Tips are driven
 * by window focus: gaining focus calls notifyUserInteraction, which hides any current tip and, if
 * tips are enabled and the activity is still alive, calls the onShowTip hook so a subclass can
 * request the next tip. setContentView expects the layout to contain a toolbar view, which becomes
 * the support action bar.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public abstract class AppActivity extends AppCompatActivity {

  /**
   * Set in onDestroy and cleared in onCreate, so tip requests can be refused once the activity is
   * gone.
   */
  private boolean destroyed;
  private boolean focused;
  private boolean paused;
  /**
   * Non-null only while a tip is on screen; showTip returns early while it is set, which keeps
   * tips to one at a time.
   */
  private ShowcaseView showcaseView;
  /**
   * The last Snackbar created, reused in place when showSnackbar is called with update set.
   */
  private Snackbar snackbar;

  /**
   * Runs before super.onCreate so the theme applies to the views the framework creates; a theme
   * value not matched here throws RuntimeException.
   */
  private void applyTheme() {
    String theme = App.getInstance().getSettings().getTheme();
    if (theme.equals(SettingsManager.THEME_DARK)) {
      setTheme(R.style.darkTheme); 
    } else if (theme.equals(SettingsManager.THEME_LIGHT)) {
      setTheme(R.style.lightTheme);
    } else if (theme.equals(SettingsManager.THEME_LIGHT_DAB)) {
      setTheme(R.style.lightDarkActionBarTheme);
    } else if (theme.equals(SettingsManager.THEME_DARK)) {
      // OK
    } else {
      throw new RuntimeException();
    }
  }

  /**
   * Clearing the field is what lets the next showTip call build a new tip.
   */
  private void hideTip() {
    if (showcaseView != null) {
      showcaseView.hide();
      showcaseView = null;
    }
  }

  public void invalidateOptionsMenu() {
    supportInvalidateOptionsMenu();
  }

  public boolean isDestroyed() {
    return destroyed;
  }

  public boolean isFocused() {
    return focused;
  }

  public boolean isPaused() {
    return paused;
  }

  /**
   * Dismisses the current tip, then lets the subclass request the next one unless the activity is
   * finishing or destroyed or the tips setting is off.
   */
  public void notifyUserInteraction() {
    hideTip();
    if (!isFinishing() && !destroyed && App.getInstance().getSettings().getShowTips()) {
      onShowTip();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    applyTheme();
    super.onCreate(savedInstanceState);
    destroyed = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    destroyed = true;
  }

  @Override
  public void onPause() {
    super.onPause();
    paused = true;
  }

  @Override
  public void onResume() {
    super.onResume();
    paused = false;
  }

  protected void onShowTip() {
    // To be overridden by subclasses
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {    
    focused = hasFocus;
    if (focused) {
      notifyUserInteraction();
    }
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // The optional toolbar container is raised in its parent's drawing order so overlapping
    // siblings do not cover it.
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    View toolbarContainer = findViewById(R.id.toolbar_container);
    if (toolbarContainer != null) {
      toolbarContainer.bringToFront();
    }
  }

  public void showSnackbar(int textId, int duration, boolean update) {
    showSnackbar(getString(textId), duration, update, null, null);
  }

  public void showSnackbar(String text, int duration, boolean update) {
    showSnackbar(text, duration, update, null, null);
  }

  /**
   * With update set and a Snackbar already made, only its text and duration change before it is
   * shown again; otherwise a new one is anchored to the view with id layout, or the content root
   * if that is absent, and recolored from theme attributes. The action is attached only when both
   * actionText and listener are non-null.
   */
  public void showSnackbar(String text, int duration, boolean update, @Nullable String actionText, @Nullable View.OnClickListener listener) {
    if (snackbar != null && update) {
      snackbar.setText(text);
      snackbar.setDuration(duration);
    } else {
      View containerView = findViewById(R.id.layout);
      if (containerView == null) {
        containerView = findViewById(android.R.id.content);
      }
      snackbar = Snackbar.make(containerView, text, duration);
      View snackbarView = snackbar.getView();
      snackbarView.setBackgroundColor(AppUtils.getThemeColor(this, R.attr.snackbar_background_color));
      TextView snackbarTextView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
      snackbarTextView.setTextColor(AppUtils.getThemeColor(this, android.R.attr.textColorPrimary));
    }
    if (actionText != null && listener != null) {
      snackbar.setAction(actionText, listener);
    }
    snackbar.show();
  }

  /**
   * The Handler posts to the calling thread's looper, so the target view is looked up only when
   * the delay (for example 500 ms) has passed.
   */
  public void showTip(final ShowcaseTarget target, final String tipId, final int textId, int delay) {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        showTip(target, tipId, textId);
      }  
    }, delay);
  }

  /**
   * Does nothing while a tip is showing or when the target currently returns no view.
   */
  public void showTip(final ShowcaseTarget target, final String tipId, final int textId) {

    if (showcaseView != null) {
      return;
    }

    View targetView = target.getView();
    if (targetView == null) {
      return;
    }

    showcaseView = new ShowcaseView.Builder(this).withMaterialShowcase().setTarget(new ViewTarget(targetView))
        .setStyle(R.style.showcase).setContentText(textId).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A click hides this tip and immediately asks the subclass for the next, so tips appear
        // one after another.
        hideTip();
        notifyUserInteraction();
      }
    }).setShowcaseEventListener(new OnShowcaseEventListener() {

      @Override
      public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
      }

      @Override
      public void onShowcaseViewHide(ShowcaseView showcaseView) {
        // Records the tip id as shown when it hides; the isTipShown checks use this so the same
        // tip is not requested again.
        App.getInstance().getSettings().setTipShown(tipId, true);
      }

      @Override
      public void onShowcaseViewShow(ShowcaseView showcaseView) {
      }

      @Override
      public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
      }
    }).build();
    showcaseView.show();
  }

}
