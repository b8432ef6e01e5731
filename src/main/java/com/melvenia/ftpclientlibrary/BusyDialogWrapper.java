/*
 * Shows an undimmed, untitled, transparent dialog holding the busy layout. Its cancel reports to
 * the listener at most once and never dismisses it.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public final class BusyDialogWrapper extends DialogWrapper {
    private final Listener listener;
    /**
     * Belongs to the wrapper, not the dialog, so it stays set across every dialog this wrapper
     * creates and is never reset.
     */
    private boolean canceled;

    public BusyDialogWrapper(Listener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(AppActivity activity, Bundle savedInstanceState) {
        Dialog dialog = new Dialog(activity) {
            @Override
            public void cancel() {
                // Notify the listener only once; the dialog itself stays open
                if (!canceled && listener != null) {
                    canceled = true;
                    listener.onCancel();
                }
            }
        };

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Window features must be requested before setContentView, or Android throws, so this call
        // comes before the content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(activity.getLayoutInflater().inflate(R.layout.busy, null));

        return dialog;
    }

    public interface Listener {
        void onCancel();
    }
}
