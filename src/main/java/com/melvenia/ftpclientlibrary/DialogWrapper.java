/*
 * Keeps one dialog for an AppActivity: a subclass builds it in onCreateDialog, while the wrapper
 * holds the dialog, its activity, a DialogController and saved state. saveInstanceState captures
 * the dialog's state, the next createDialog passes it to onCreateDialog, and restoreInstanceState
 * applies it once, then drops it.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.os.Bundle;

public abstract class DialogWrapper {

    private static final String STATE_DIALOG = DialogWrapper.class.getName() + ".STATE_DIALOG";

    private AppActivity activity;
    private Dialog dialog;
    private DialogController dialogController;

    private Bundle instanceState;

    public abstract Dialog onCreateDialog(AppActivity activity, Bundle savedInstanceState);

    /**
     * runOnUiThread runs at once only on the UI thread; called from another thread, this can
     * return before onCreateDialog runs, so the result may be null.
     */
    public final Dialog createDialog(final AppActivity activity) {
        this.activity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = onCreateDialog(activity, instanceState);
                dialog.setCanceledOnTouchOutside(false);
            }
        });
        return dialog;
    }

    public final AppActivity getActivity() {
        return activity;
    }

    public final Dialog getDialog() {
        return dialog;
    }

    public final DialogController getDialogController() {
        return dialogController;
    }

    public void onDestroyDialog() {}

    /**
     * Clears activity and dialog but keeps the controller and any saved state.
     */
    public final void onDialogDismissed() {
        activity = null;
        dialog = null;
    }

    public void restoreInstanceState() {
        if (instanceState != null && dialog != null) {
            if (instanceState.containsKey(STATE_DIALOG)) {
                Bundle state = instanceState.getBundle(STATE_DIALOG);
                if (state != null) {
                    dialog.onRestoreInstanceState(state);
                }
                instanceState = null;
            }
        }
    }

    public void saveInstanceState() {
        if (dialog != null) {
            instanceState = new Bundle();
            instanceState.putBundle(STATE_DIALOG, dialog.onSaveInstanceState());
        }
    }

    public final void setDialogController(DialogController dialogController) {
        this.dialogController = dialogController;
    }

}
