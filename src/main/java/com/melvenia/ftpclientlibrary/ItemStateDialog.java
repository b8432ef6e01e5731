package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * Lists the items of a folder with their selection state, scrolled to the item at position. Each
 * check box sets that item's state through the listener at once.
 */
final class ItemStateDialog extends ManagedDialog {

    interface ItemStateListener {
        void setState(DirectoryItem item, boolean selected);

        boolean getState(DirectoryItem item);
    }

    private final String path;

    private final int position;

    private final DirectoryItem[] items;

    private final ItemStateListener listener;

    ItemStateDialog(String path, int position, DirectoryItem[] items, ItemStateListener listener) {
        this.path = path;
        this.position = position;
        this.items = items;
        this.listener = listener;
    }

    /**
     * The states are read from the listener on each show, so a recreated dialog shows the current
     * selection.
     */
    @Override
    public Dialog createDialog(BaseActivity activity, Bundle state) {
        String[] names = new String[items.length];
        boolean[] states = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].name();
            states[i] = listener.getState(items[i]);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(path)
                .setMultiChoiceItems(names, states, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which, boolean checked) {
                        listener.setState(items[which], checked);
                    }
                })
                .setPositiveButton(R.string.close, null)
                .create();
        dialog.getListView().setSelection(position);
        return dialog;
    }
}
