package com.melvenia.ftpclientlibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public final class FileTypeActivity extends BaseActivity
{
    @Override
    public void onBackPressed()
    {
        // Back goes to the fragment first, which leaves selection mode. The activity finishes only
        // when the fragment does not consume the press.
        if (!fragment.handleBackPress())
        {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(AppResources.StringIds.file_types);

        setContentView(AppResources.LayoutIds.file_type);

        f().a(true);

        // The fragment is declared in the layout and has to exist once setContentView returns.
        fragment = (FileTypeFragment)e().a(AppResources.IdRes.app_fragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        fragment.inflateMenu(menu, getMenuInflater());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Up explicitly opens AdvancedSettingsActivity and finishes this one, instead of relying
        // on the back stack.
        if (id == android.R.id.home)
        {
            startActivity(new Intent(this, AdvancedSettingsActivity.class));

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
