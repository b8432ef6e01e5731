package com.melvenia.ftpclientlibrary;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts SiteEditorFragment for a new site, a new site from the session, or an edited one (the
 * sites page starts it). The fragment handles the save item of this screen's menu; Up and back
 * ask whether to save when the form has unsaved changes.
 */
public final class SiteEditorActivity extends BaseActivity {

    private SiteEditorFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRedirected()) {
            return;
        }
        setContentView(R.layout.site_editor_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fragment = (SiteEditorFragment) getSupportFragmentManager().findFragmentById(R.id.site_editor_fragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.site_editor, menu);
        return true;
    }

    /**
     * Up behaves as back; the save item is left to the fragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Without changes the screen closes. Otherwise Save saves (and closes once saved, after the
     * reconnect notice when the site is the connected one), Discard closes, Cancel stays.
     */
    @Override
    public void onBackPressed() {
        if (!fragment.hasChanges()) {
            finish();
            return;
        }
        getDialogManager().addDialog(new MessageDialog(null, getString(R.string.save_changes_q), null,
                getString(R.string.save), getString(R.string.discard), getString(R.string.cancel),
                new MessageDialog.ChoiceCallback() {
                    @Override
                    public void onChoice(int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            fragment.saveSite(new Runnable() {
                                @Override
                                public void run() {
                                    if (fragment.isReconnectRequested()) {
                                        fragment.showReconnectNotice(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                            }
                                        });
                                    } else {
                                        finish();
                                    }
                                }
                            });
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            finish();
                        }
                    }
                }));
    }
}
