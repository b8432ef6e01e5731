package com.melvenia.ftpclientlibrary;

/**
 * A list's scroll state: the first visible row and its pixel offset from the top.
 */
final class ScrollPosition {
    private final int position;
    private final int top;

    ScrollPosition(int position, int top) {
        this.position = position;
        this.top = top;
    }

    int getPosition() {
        return position;
    }

    int getTop() {
        return top;
    }
}
