package com.melvenia.ftpclientlibrary;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Base of the app's screens. With a PIN set, a screen started without this process's auth token
 * hands its intent to PinActivity and finishes. It owns the DialogManager that shows its managed
 * dialogs; the manager is kept across recreation, so the dialogs come back with the new activity.
 */
public abstract class BaseActivity extends AppActivity {
    private DialogManager dialogManager;
    private boolean redirected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogManager = (DialogManager) getLastCustomNonConfigurationInstance();
        if (dialogManager == null) {
            dialogManager = new DialogManager();
        }
        Intent intent = getIntent();
        if (needsPin() && App.getInstance().getSettings().isPinSet()
                && !intent.getBooleanExtra(App.getInstance().getAuthToken(), false)) {
            redirected = true;
            startActivity(new Intent(this, PinActivity.class).setAction(intent.getAction()).setData(intent.getData()));
            finish();
            return;
        }
        dialogManager.attach(this);
    }

    @Override
    protected void onDestroy() {
        dialogManager.detach();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return dialogManager;
    }

    /**
     * False for the PIN screen itself.
     */
    protected boolean needsPin() {
        return true;
    }

    /**
     * True when onCreate sent this start to the PIN screen; the screen then sets up nothing.
     */
    public final boolean isRedirected() {
        return redirected;
    }

    /**
     * Marks an intent for another screen of this process, so it opens without the PIN.
     */
    public final Intent prepareIntent(Intent intent) {
        return intent.putExtra(App.getInstance().getAuthToken(), true);
    }

    /**
     * Opens the online help page on a topic.
     */
    public void showHelp(String topic) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getText(R.string.help_uri_s, topic))));
        } catch (ActivityNotFoundException e) {
            dialogManager.addDialog(new MessageDialog(R.string.error, R.string.activity_not_found));
        }
    }

    public final DialogManager getDialogManager() {
        return dialogManager;
    }
}
