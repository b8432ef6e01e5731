/*
 * Base for dialogs owned by DialogManager: subclasses build the window in createDialog, and this
 * class holds the current activity and window so the manager can save, close and rebuild them.
 * saveState stores the window's state in a bundle under STATE_KEY. The next show passes that
 * bundle to createDialog, and restoreState applies it to the new window.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;

public abstract class ManagedDialog {
    private static final String STATE_KEY = ManagedDialog.class.getName() + ".STATE_DIALOG";

    private BaseActivity activity;

    private Dialog dialog;

    private DialogManager manager;

    private Bundle savedState;

    public abstract Dialog createDialog(BaseActivity activity, Bundle state);

    final Dialog show(final BaseActivity activity) {
        this.activity = activity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // savedState is null on a first show and holds the bundle from saveState after a
                // detach.
                dialog = createDialog(activity, savedState);
                dialog.setCanceledOnTouchOutside(false);
                if (App.getInstance().getSettings().isSecureWindows()) {
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        });
        return dialog;
    }

    public final void dismiss() {
        manager.removeDialog(this);
    }

    final void attachManager(DialogManager manager) {
        this.manager = manager;
    }

    public final BaseActivity getActivity() {
        return activity;
    }

    public final Dialog getDialog() {
        return dialog;
    }

    public final DialogManager getManager() {
        return manager;
    }

    public void onDismiss() {
        // To be implemented by subclasses
    }

    /**
     * With dialog null, DialogManager treats this ManagedDialog as not shown and shows it again on
     * the next attach if it is still listed.
     */
    final void clearReferences() {
        activity = null;
        dialog = null;
    }

    void restoreState() {
        if (savedState != null && dialog != null) {
            if (savedState.containsKey(STATE_KEY)) {
                Bundle state = savedState.getBundle(STATE_KEY);
                if (state != null) {
                    dialog.onRestoreInstanceState(state);
                }
                // Cleared once applied, so a later show starts fresh unless saveState runs again.
                savedState = null;
            }
        }
    }

    void saveState() {
        if (dialog != null) {
            savedState = new Bundle();
            savedState.putBundle(STATE_KEY, dialog.onSaveInstanceState());
        }
    }
}
