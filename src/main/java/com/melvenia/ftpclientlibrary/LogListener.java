package com.melvenia.ftpclientlibrary;

/**
 * Receives the entries an engine logs (ProtocolClient.setOptions). Called on the engine's thread.
 */
public interface LogListener {
    void onEntry(LogEntry entry);
}
