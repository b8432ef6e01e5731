package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Lists the hits of a tree search while the walk runs. A hit tapped during the walk stops it and
 * is handed to the listener once the walk has ended (onSearchFinished()), so the browser is free
 * again by then.
 */
final class ItemPickerDialog extends ManagedDialog {

    interface PickerListener {
        void onCancel();

        void onPick(NamedItem item);
    }

    private final PickerListener listener;
    // Touched on the UI thread only
    private final ArrayList<NamedItem> hits = new ArrayList<>();
    private final ArrayList<String> labels = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private NamedItem picked;
    private boolean finished;
    // Read by the walking thread
    private volatile boolean stopped;

    ItemPickerDialog(PickerListener listener) {
        this.listener = listener;
    }

    /**
     * Called from the walking thread for each hit; true tells the walk to stop.
     */
    boolean pick(AbstractBrowserFragment browser, final NamedItem item) {
        if (stopped) {
            return true;
        }
        browser.runOnUi(new Runnable() {
            @Override
            public void run() {
                hits.add(item);
                labels.add(AppUtils.joinPath(item.getPath(), item.getItem().name()));
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        return false;
    }

    /**
     * The walk has ended: hands over a hit picked meanwhile, or shows the final count.
     */
    void onSearchFinished() {
        finished = true;
        if (picked != null) {
            listener.onPick(picked);
        } else if (getDialog() != null) {
            getDialog().setTitle(getTitle());
        }
    }

    private String getTitle() {
        return finished ? AppUtils.getQuantityText(R.plurals.items_found_d, hits.size(), hits.size())
                : AppUtils.getString(R.string.finding_files);
    }

    @Override
    public Dialog createDialog(BaseActivity activity, Bundle state) {
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels);
        return new AlertDialog.Builder(activity)
                .setTitle(getTitle())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopped = true;
                        dialog.dismiss();
                        if (finished) {
                            listener.onPick(hits.get(which));
                        } else {
                            picked = hits.get(which);
                        }
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel();
                    }
                })
                .create();
    }

    private void cancel() {
        if (!stopped) {
            stopped = true;
            listener.onCancel();
        }
    }
}
