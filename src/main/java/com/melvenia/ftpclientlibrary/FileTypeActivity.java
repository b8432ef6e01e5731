/*
 * Hosts the file type fragment found in its layout and hands it back presses, menu creation and
 * menu choices. Back finishes the activity only when the fragment reports that it did not use the
 * press, as when no selection is open.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public final class FileTypeActivity extends BaseActivity
{
    @Override
    public void onBackPressed()
    {
        if (!fragment.handleBackPress())
        {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.file_types);

        setContentView(R.layout.file_type);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment comes from the layout set just above, so setContentView must run first; the
        // later callbacks use it without a null check.
        fragment = (FileTypeFragment)getSupportFragmentManager().findFragmentById(R.id.app_fragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The fragment picks the normal or the selection menu; returning true lets the menu be
        // shown.
        fragment.inflateMenu(menu, getMenuInflater());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Up finishes this one: AdvancedSettingsActivity, which opened it, is below it.
        if (id == android.R.id.home)
        {
            finish();
        }
        else
        {
            fragment.handleMenuItem(id);
        }

        return true;
    }

    private FileTypeFragment fragment;
}
