package com.melvenia.ftpclientlibrary;

/**
 * One server reply: its three-digit code and its whole text, code included, lines joined by "\n".
 */
final class FtpReply {
    private final int code;
    private final String text;

    FtpReply(int code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * The first digit of the code: 1 preliminary, 2 done, 3 more needed, 4 and 5 refused.
     */
    int getCategory() {
        return code / 100;
    }

    String getText() {
        return text;
    }
}
