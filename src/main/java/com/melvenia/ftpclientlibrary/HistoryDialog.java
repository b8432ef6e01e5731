package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

/**
 * Lists the recently visited paths, newest first; picking one hands it to the listener.
 */
final class HistoryDialog extends ManagedDialog {

    interface Listener {
        void onPathSelected(String path);
    }

    private final String[] paths;
    private final Listener listener;

    HistoryDialog(ArrayList<String> history, Listener listener) {
        // A copy, so later navigation does not change the entries behind the list
        this.paths = history.toArray(new String[history.size()]);
        this.listener = listener;
    }

    @Override
    public Dialog createDialog(BaseActivity activity, Bundle state) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.path)
                .setItems(paths, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onPathSelected(paths[which]);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
