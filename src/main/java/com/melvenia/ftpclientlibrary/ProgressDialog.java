/*
 * A non-cancelable progress dialog with a bar, two text lines and a Cancel button that flags
 * cancellation instead of closing. show swaps in a click handler that calls setCanceled, which
 * disables Cancel and notifies CancelListener on the switch to canceled. update posts new text and
 * progress to the UI thread, so callers on other threads can drive the dialog.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressDialog extends AlertDialog
{
    /**
     * The bar counts in ten-thousandths, so a fraction keeps two decimal places of percent.
     */
    private static final int MAX_PROGRESS = 10000;

    private CancelListener cancelListener;
    private ProgressBar progressBar;
    private TextView primaryTextView, secondaryTextView;
    private Button cancelButton;
    private boolean canceled;

    public ProgressDialog(Activity activity, int attrIcon, String title, String primaryText, String secondaryText, boolean indeterminate, CancelListener cancelListener)
    {
        super(activity);
        this.cancelListener = cancelListener;

        setOwnerActivity(activity);
        // The back key cannot close the dialog; dismissal is left to the caller.
        setCancelable(false);

        setIcon(Util.getThemeDrawable(activity, attrIcon));
        setTitle(title);

        View layout = activity.getLayoutInflater().inflate(R.layout.progress, null);
        setView(layout);

        progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
        progressBar.setMax(MAX_PROGRESS);
        if (indeterminate) progressBar.setIndeterminate(true);
        primaryTextView = (TextView) layout.findViewById(R.id.primary_text_view);
        primaryTextView.setText(primaryText);
        secondaryTextView = (TextView) layout.findViewById(R.id.secondary_text_view);
        // Without secondary text its line is removed instead of left blank.
        if (secondaryText != null) secondaryTextView.setText(secondaryText);
        else secondaryTextView.setVisibility(View.GONE);

        setButton(AlertDialog.BUTTON_NEGATIVE, Util.getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    public void setCanceled(boolean value)
    {
        // Only a change of state acts, so the listener fires once per switch to canceled and a
        // repeated call does nothing.
        if (value != canceled)
        {
            canceled = value;

            if (canceled)
            {
                cancelButton.setEnabled(false);

                if (cancelListener != null)
                {
                    cancelListener.onCanceled(this);
                }
            }
        }
    }

    @Override
    public void show()
    {
        super.show();
        // Replacing the button's own click handler stops Cancel from dismissing the dialog, which
        // bypasses the empty DialogInterface listener set in the constructor.
        cancelButton = getButton(BUTTON_NEGATIVE);

        if (cancelButton != null)
        {
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setCanceled(true);
                }
            });
        }
    }

    public void update(final String primaryText, final String secondaryText, final Float progress)
    {
        // Runs on the owner activity's UI thread, so any thread can call update; a null argument
        // leaves that part unchanged.
        getOwnerActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (primaryText != null)
                {
                    primaryTextView.setText(primaryText);
                }

                if (secondaryText != null)
                {
                    secondaryTextView.setText(secondaryText);
                }

                if (progress != null)
                {
                    progressBar.setIndeterminate(false);
                    // progress is a fraction: 0.4567 becomes 4567 of 10000, and values outside 0
                    // to 1 are clamped, so 1.2 gives 10000.
                    progressBar.setProgress(Math.max(0, Math.min(MAX_PROGRESS, (int) (MAX_PROGRESS * progress))));
                }
            }
        });
    }

    public interface CancelListener
    {
        void onCanceled(ProgressDialog dialog);
    }
}
