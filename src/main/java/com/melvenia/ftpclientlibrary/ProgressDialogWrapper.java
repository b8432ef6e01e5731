/*
 * Shows a progress dialog with a title, optional primary and secondary texts, a determinate or
 * indeterminate bar, and a Cancel button that notifies a listener. The constructor stores the
 * initial values; onCreateDialog inflates the layout and applies them through update(). The public
 * update stores new values and, when a dialog exists, reapplies them via runOnUiThread. The
 * canceled flag keeps the Cancel button disabled and labelled as canceling, even after the dialog
 * is started again.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressDialogWrapper extends DialogWrapper {
    public interface Listener {
        void onCancel();
    }

    /**
     * Progress fractions are scaled to this many bar steps, so 0.25 becomes 2500.
     */
    private static final int MAX_PROGRESS = 10000;

    private final String title;
    private String primaryText;
    private String secondaryText;
    /**
     * Null means indeterminate; otherwise a fraction that is clamped to 0..1 when shown.
     */
    private Float progress;
    private final Listener listener;

    private TextView primaryTextView;
    private ProgressBar progressBar;
    private TextView secondaryTextView;
    private Button cancelButton;

    private boolean canceled;

    public ProgressDialogWrapper(String title, String primaryText, String secondaryText, Float progress, Listener listener) {
        this.title = title;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.progress = progress;
        this.listener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(AppActivity activity, Bundle savedInstanceState) {
        View view = activity.getLayoutInflater().inflate(R.layout.progress, null);

        primaryTextView = (TextView) view.findViewById(R.id.primary_text_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setMax(MAX_PROGRESS);
        secondaryTextView = (TextView) view.findViewById(R.id.secondary_text_view);

        // Views for null values start hidden. update() only ever shows views, so a later null
        // keeps the last text visible.
        if (primaryText == null)
            primaryTextView.setVisibility(View.GONE);

        if (progress == null)
            progressBar.setIndeterminate(true);

        if (secondaryText == null)
            secondaryTextView.setVisibility(View.GONE);

        update();

        // Overriding cancel sends both the Cancel button and a Back-key cancel down one path.
        // Because super is not called, the dialog stays open and only the listener is told.
        AlertDialog dialog = new AlertDialog(activity) {
            @Override
            public void cancel() {
                canceled = true;

                cancelButton.setEnabled(false);
                cancelButton.setText(R.string.canceling);

                listener.onCancel();
            }

            @Override
            public void onStart() {
                // The button exists only once the dialog has started. Its own click listener
                // replaces AlertDialog's default handling, which would dismiss the dialog.
                cancelButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel();
                    }
                });
                // Restores the canceling look when a canceled dialog is started again.
                if (canceled) {
                    cancelButton.setEnabled(false);
                    cancelButton.setText(R.string.canceling);
                }
            }
        };

        dialog.setTitle(title);
        dialog.setView(view);
        // A listener is needed here so that AlertDialog creates the negative button; onStart then
        // replaces the click behaviour.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getString(R.string.cancel), Utils.NULL_CLICK_LISTENER);

        return dialog;
    }

    private void update() {
        if (primaryText != null) {
            primaryTextView.setVisibility(View.VISIBLE);
            primaryTextView.setText(primaryText);
        }

        if (secondaryText != null) {
            secondaryTextView.setVisibility(View.VISIBLE);
            secondaryTextView.setText(secondaryText);
        }

        if (progress != null) {
            progressBar.setIndeterminate(false);
            // Example: 0.5 sets 5000, 1.2 would give 12000 and is capped at 10000, and a negative
            // value becomes 0.
            progressBar.setProgress(Math.max(0, Math.min(MAX_PROGRESS, (int) (MAX_PROGRESS * progress))));
        }
    }

    /**
     * Values are stored even when no dialog exists, so a dialog created later shows them through
     * onCreateDialog.
     */
    public void update(String primaryText, String secondaryText, Float progress) {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.progress = progress;

        Dialog dialog = getDialog();

        if (dialog != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
    }
}
