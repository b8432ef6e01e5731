package com.melvenia.ftpclientlibrary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Reads a text line by line; lines may end in CR LF, LF or CR, and the ending is dropped.
 */
final class LineReader {
    private final BufferedReader reader;

    LineReader(String text) {
        reader = new BufferedReader(new StringReader(text));
    }

    /**
     * Returns null after the last line.
     */
    String readLine() {
        try {
            return reader.readLine();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
