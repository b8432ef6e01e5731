package com.melvenia.ftpclientlibrary;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The log page (page 4): shows the entries the pages append and the commands and replies the
 * engine logs to it as its LogListener, and copies them to the log file when that is on. A new
 * session starts a new log.
 */
public final class ConnectionOptions extends ProgressFragment implements LogListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<String> lines = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;

    /**
     * Any thread; the entry is added on the UI thread, in the order of the calls.
     */
    public void appendEntry(final LogEntry entry) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (entry.getLevel() == LogEntry.LogLevel.NEW_SESSION) {
                    lines.clear();
                } else {
                    // Commands and replies come with their line ends; the rows show them trimmed, as the log file does.
                    lines.add(entry.getText().trim());
                    // The transfer service writes its sessions as "B>"; this is the page's session.
                    if (LogFile.isOpen()) {
                        LogFile.append("A> " + entry.getText());
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    if (!lines.isEmpty()) {
                        listView.setSelection(lines.size() - 1);
                    }
                }
            }
        });
    }

    @Override
    public void onEntry(LogEntry entry) {
        appendEntry(entry);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, lines) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTypeface(Typeface.MONOSPACE);
                return view;
            }
        };
        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
        listView = null;
    }

    @Override
    public void onCreateTabMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onMenuAction(int menuId) {
    }

    @Override
    protected int getTitleResId() {
        return R.string.log;
    }
}
