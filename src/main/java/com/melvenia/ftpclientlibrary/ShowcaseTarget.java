package com.melvenia.ftpclientlibrary;

import android.support.annotation.Nullable;
import android.view.View;

/**
 * What a tip points at. Resolved only when the tip is due; null when it cannot be shown then.
 */
public interface ShowcaseTarget {
    @Nullable
    View getView();
}
