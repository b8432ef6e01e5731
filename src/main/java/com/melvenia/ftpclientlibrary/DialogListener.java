/*
 * Callbacks an activity implements to hear when managed dialogs show or close.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;

interface DialogListener {
    void onDialogShowing(Dialog dialog);

    void onDialogDismissed(Dialog dialog);
}
