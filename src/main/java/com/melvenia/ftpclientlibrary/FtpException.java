package com.melvenia.ftpclientlibrary;

/**
 * An engine failure. The reason has already gone to the engine's log; callers treat it as the
 * connection being lost. The message, when there is one, says what failed.
 */
public class FtpException extends TaskException {
    public FtpException() {
    }

    public FtpException(String message) {
        super(message);
    }
}
