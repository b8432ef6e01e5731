package com.melvenia.ftpclientlibrary;

/**
 * One line of a connection log.
 */
public final class LogEntry {
    /**
     * NEW_SESSION starts a new log and carries no text; COMMAND and REPLY are protocol traffic;
     * DEBUG and DEBUG_RAW (raw listings) are logged only when the settings ask for them.
     */
    public enum LogLevel {NEW_SESSION, GENERAL, COMMAND, REPLY, DEBUG, DEBUG_RAW}

    private final LogLevel level;
    private final String text;

    public LogEntry(LogLevel level, String text) {
        this.level = level;
        this.text = text;
    }

    public LogLevel getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }
}
