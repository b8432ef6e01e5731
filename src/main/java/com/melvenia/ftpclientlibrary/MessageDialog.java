/*
 * Builds an alert from any mix of title, message, item list and up to three buttons, and reports
 * the user's pick through an optional ChoiceCallback. The short constructors give a single Close
 * button and no callback. One callback tells the cases apart by value: an item index, a button
 * constant, or Integer.MIN_VALUE for cancel.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public final class MessageDialog extends ManagedDialog {
    private final String title;
    private final String message;
    private final String[] items;
    private final String positiveText;
    private final String negativeText;
    private final String neutralText;
    private final ChoiceCallback callback;

    /**
     * Message-only form, with no title and Close as the positive button; without a callback its
     * tap reports nothing.
     */
    public MessageDialog(int messageId) {
        this(null, AppUtils.getString(messageId), null, AppUtils.getString(R.string.close), null, null, null);
    }

    public MessageDialog(int titleId, int messageId) {
        this(AppUtils.getString(titleId), AppUtils.getString(messageId), null, AppUtils.getString(R.string.close), null, null, null);
    }

    public MessageDialog(int titleId, String message) {
        this(AppUtils.getString(titleId), message, null, AppUtils.getString(R.string.close), null, null, null);
    }

    public MessageDialog(String message) {
        this(null, message, null, AppUtils.getString(R.string.close), null, null, null);
    }

    /**
     * A null text leaves that part out of the dialog, and a null callback drops every choice.
     */
    public MessageDialog(String title, String message, String[] items, String positiveText, String negativeText, String neutralText, ChoiceCallback callback) {
        this.title = title;
        this.message = message;
        this.items = items;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.neutralText = neutralText;
        this.callback = callback;
    }

    @Override
    public Dialog createDialog(BaseActivity activity, Bundle savedState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null)
            builder.setTitle(title);
        if (message != null)
            builder.setMessage(message);
        if (items != null) {
            // which is the tapped item's index in items, for example 0 for the first.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    notifyChoice(which);
                }
            });
        }
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. All of these are
                // negative, so they never equal an item index.
                notifyChoice(which);
            }
        };
        if (positiveText != null)
            builder.setPositiveButton(positiveText, buttonListener);
        if (negativeText != null)
            builder.setNegativeButton(negativeText, buttonListener);
        if (neutralText != null)
            builder.setNeutralButton(neutralText, buttonListener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Back or an outside tap reports Integer.MIN_VALUE, which matches no index and
                // none of the button constants.
                notifyChoice(Integer.MIN_VALUE);
            }
        });
        return builder.create();
    }

    private void notifyChoice(int choice) {
        if (callback != null)
            callback.onChoice(choice);
    }

    public interface ChoiceCallback {
        void onChoice(int which);
    }
}
