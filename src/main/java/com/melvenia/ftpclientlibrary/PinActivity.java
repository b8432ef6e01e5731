/*
 * Hosts the PIN entry layout, opts itself out of the base activity's PIN requirement, and keeps
 * each new launch intent as its own.
 */
package com.melvenia.ftpclientlibrary;

import android.content.Intent;
import android.os.Bundle;

public final class PinActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pin_activity);
    }

    @Override
    protected boolean needsPin() {
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
    }
}
