package com.melvenia.ftpclientlibrary;

/**
 * Work a page hands to the MainActivity it sits in, run on the UI thread.
 */
public interface ActivityAction {
    void perform(MainActivity activity);
}
