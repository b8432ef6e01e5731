package com.melvenia.ftpclientlibrary;

/**
 * Asked by long walks over directory trees; false stops the walk.
 */
public interface CancelCheck {
    boolean shouldContinue();
}
