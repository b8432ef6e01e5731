package com.melvenia.ftpclientlibrary;

/**
 * Receives the entries an engine logs (ProtocolClient.setLogger). Called on the engine's thread.
 */
public interface LogListener {
    void onEntry(LogEntry entry);
}
