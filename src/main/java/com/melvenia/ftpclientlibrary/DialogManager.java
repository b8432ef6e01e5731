/*
 * Keeps the dialogs the app wants on screen and rebuilds them when the activity changes. addDialog
 * lists a dialog and shows it if an activity is attached. detach saves each shown dialog's state
 * and closes its window but keeps it listed. attach shows again every listed dialog that has no
 * window. A dialog leaves the list only through a real dismiss, by the user or by removeDialog.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import java.util.ArrayList;

public final class DialogManager {
    private BaseActivity activity;

    private final ArrayList<ManagedDialog> dialogs = new ArrayList<>();

    private void showDialog(final ManagedDialog managed) {
        Dialog dialog = managed.show(activity);
        if (activity instanceof DialogListener) {
            ((DialogListener) activity).onDialogShowing(dialog);
        }
        managed.restoreState();
        // Runs on a real dismiss only, and is the only point where a shown dialog leaves the list;
        // clearing references afterwards leaves the ManagedDialog with no activity or window.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (activity instanceof DialogListener) {
                    ((DialogListener) activity).onDialogDismissed((Dialog) dialogInterface);
                }
                synchronized (dialogs) {
                    dialogs.remove(managed);
                }
                managed.onDismiss();
                managed.clearReferences();
            }
        });
        dialog.show();
    }

    void detach() {
        activity = null;
        synchronized (dialogs) {
            for (ManagedDialog managed : dialogs) {
                // One added but not yet shown has no window; the next attach shows it.
                if (managed.getDialog() == null) {
                    continue;
                }
                managed.saveState();
                managed.onDismiss();
                Dialog dialog = managed.getDialog();
                // The listener is removed first so this dismiss does not unlist the dialog; it
                // stays listed with a null window and is shown again with its saved state on the
                // next attach.
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                managed.clearReferences();
            }
        }
    }

    void attach(Activity activity) {
        this.activity = (BaseActivity) activity;
        synchronized (dialogs) {
            for (ManagedDialog managed : dialogs) {
                if (managed.getDialog() == null) {
                    showDialog(managed);
                }
            }
        }
    }

    /**
     * A shown dialog is unlisted by its dismiss listener; one that has not been shown yet has no
     * listener and is removed directly.
     */
    public void removeDialog(ManagedDialog managed) {
        Dialog dialog = managed.getDialog();
        if (dialog != null) {
            dialog.dismiss();
        } else {
            synchronized (dialogs) {
                dialogs.remove(managed);
            }
        }
    }

    public void addDialog(final ManagedDialog managed) {
        synchronized (dialogs) {
            if (dialogs.contains(managed)) {
                // A ManagedDialog may be listed only once; adding it again throws.
                throw new RuntimeException();
            }
            managed.attachManager(this);
            dialogs.add(managed);
        }
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Detached meanwhile, or already shown by a new attach: nothing to do here.
                    if (activity != null && managed.getDialog() == null) {
                        showDialog(managed);
                    }
                }
            });
        }
    }
}
