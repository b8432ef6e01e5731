/*
 * Transfer progress dialog with a title, up to two message lines and a bar scaled to 0–10000.
 * createDialog builds the views from the current fields. update stores new values and posts
 * updateViews to the activity's UI thread. Cancelling, whether by the button or by the dialog's
 * own cancel, sets a flag, locks the button on the canceling text and calls the listener, while
 * the dialog stays open. onStart applies that locked state again whenever the dialog is shown.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class TransferProgressDialog extends ManagedDialog {
    private final ProgressCancelListener listener;
    private final String title;
    private String primaryMessage;
    private String secondaryMessage;
    /**
     * Fraction of work done, clamped by updateViews to the range 0 to 1; null shows an
     * indeterminate bar.
     */
    private Float progress;
    private TextView primaryText;
    private TextView secondaryText;
    private ProgressBar progressBar;
    private Button cancelButton;
    /**
     * Kept on this object rather than on the button, so onStart can restore the disabled canceling
     * state each time it runs.
     */
    private boolean cancelled;

    public TransferProgressDialog(String title, String primaryMessage, String secondaryMessage, Float progress, ProgressCancelListener listener) {
        this.title = title;
        this.primaryMessage = primaryMessage;
        this.secondaryMessage = secondaryMessage;
        this.progress = progress;
        this.listener = listener;
    }

    /**
     * Only non-null values are applied: a message that later becomes null keeps its old text on
     * screen, and a null progress leaves the bar unchanged. Progress is scaled and clamped, e.g.
     * 0.25 gives 2500, 1.3 gives 13000 and then 10000, and -0.1 gives 0.
     */
    private void updateViews() {
        if (primaryMessage != null) {
            primaryText.setVisibility(View.VISIBLE);
            primaryText.setText(primaryMessage);
        }
        if (secondaryMessage != null) {
            secondaryText.setVisibility(View.VISIBLE);
            secondaryText.setText(secondaryMessage);
        }
        if (progress != null) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(Math.max(0, Math.min(10000, (int) (10000 * progress))));
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog createDialog(BaseActivity activity, Bundle savedInstanceState) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.progress, null);
        primaryText = (TextView) view.findViewById(R.id.primary_text_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Matches the scale used in updateViews, giving steps of one ten-thousandth.
        progressBar.setMax(10000);
        secondaryText = (TextView) view.findViewById(R.id.secondary_text_view);
        // Views for absent values start hidden or indeterminate, because updateViews only ever
        // shows them.
        if (primaryMessage == null) {
            primaryText.setVisibility(View.GONE);
        }
        if (progress == null) {
            progressBar.setIndeterminate(true);
        }
        if (secondaryMessage == null) {
            secondaryText.setVisibility(View.GONE);
        }
        updateViews();
        AlertDialog dialog = new AlertDialog(activity) {
            @Override
            public void cancel() {
                cancelled = true;
                cancelButton.setEnabled(false);
                cancelButton.setText(R.string.canceling);
                listener.onCancel();
            }

            @Override
            public void onStart() {
                // The negative button is looked up once the dialog has started, and its click
                // listener is replaced, so a tap calls cancel instead of the default dismiss.
                AlertDialog dialog = (AlertDialog) getDialog();
                cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancel();
                    }
                });
                if (cancelled) {
                    cancelButton.setEnabled(false);
                    cancelButton.setText(R.string.canceling);
                }
            }
        };
        dialog.setTitle(title);
        dialog.setView(view);
        // The listener passed here is replaced in onStart.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.cancel), AppConstants.NO_OP_LISTENER);
        return dialog;
    }

    /**
     * Fields change at once on the caller's thread, and the views follow on the UI thread. With no
     * activity attached, only the fields change, and a later createDialog picks them up.
     */
    public void update(final String primaryMessage, final String secondaryMessage, Float progress) {
        this.primaryMessage = primaryMessage;
        this.secondaryMessage = secondaryMessage;
        this.progress = progress;
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateViews();
                }
            });
        }
    }

    public interface ProgressCancelListener {
        void onCancel();
    }
}
