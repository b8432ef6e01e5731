/*
 * Shows the navigation drawer as a list built from a menu resource and passes taps to the hosting
 * MainActivity. onCreate creates the adapter, which needs the main activity already attached and
 * inflates the drawer menu into a MenuBuilder; onCreateView, which runs later, connects the list
 * and the back button to that adapter and to MainActivity actions given to runWithActivity.
 * refreshMenu inflates the menu again and redraws the rows, so the enabled state of items follows
 * the current settings.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.menu.MenuBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public final class DrawerFragment extends BaseFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Not attached to the container here: the fragment manager adds the returned layout.
        View view = inflater.inflate(R.layout.drawer, container, false);

        View backButton = view.findViewById(R.id.back_button);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                runWithActivity(new ActivityAction()
                {
                    @Override
                    public void perform(MainActivity activity)
                    {
                        activity.closeDrawer();
                    }
                }, false);
            }
        });

        ListView listView = (ListView)view.findViewById(R.id.list_view);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long rowId)
            {
                runWithActivity(new ActivityAction()
                {
                    @Override
                    public void perform(MainActivity activity)
                    {
                        // The adapter's items are the MenuItems themselves, so the tapped menu
                        // item is handed over directly.
                        activity.onDrawerItemSelected((MenuItem)parent.getAdapter().getItem(position));
                    }
                }, false);
            }
        });

        return view;
    }

    public void refreshMenu()
    {
        adapter.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Creating the adapter here requires getMainActivity to return non-null already, or the
        // MenuAdapter constructor throws.
        adapter = new MenuAdapter();

        setHasOptionsMenu(true);
    }

    private class MenuAdapter extends BaseAdapter
    {
        MenuAdapter()
        {
            MainActivity activity = getMainActivity();

            if (activity == null)
            {
                throw new RuntimeException();
            }

            // MenuBuilder supplies a Menu that can be inflated without an action bar; the adapter
            // reads its items by index.
            menu = new MenuBuilder(activity);

            reloadMenu();
        }

        void reloadMenu()
        {
            MainActivity activity = getMainActivity();

            if (activity == null)
            {
                throw new RuntimeException();
            }

            // Cleared first so that a reload does not append a second copy of every item.
            menu.clear();

            MenuInflater menuInflater = activity.getMenuInflater();

            menuInflater.inflate(R.menu.drawer, menu);

            // && binds tighter than ||, so the SD card item is disabled before Lollipop, and on
            // later versions only when no SD card URI is saved and no removable storage is found.
            if (AppUtils.isSdkBefore(Build.VERSION_CODES.LOLLIPOP) ||
                App.getInstance().getSettings().getSdCardUri() == null && !AppUtils.hasRemovableStorage())
            {
                menu.findItem(R.id.drawer_set_up_sd_card_item).setEnabled(false);
            }
        }

        void refresh()
        {
            reloadMenu();

            // Makes the list rebuild its rows from the reloaded menu.
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return menu.size();
        }

        @Override
        public Object getItem(int position)
        {
            return menu.getItem(position);
        }

        @Override
        public long getItemId(int position)
        {
            // All row ids are 0; the click listener works from the position instead.
            return 0;
        }

        @Override
        @SuppressLint({"InflateParams"})
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final MainActivity activity = getMainActivity();
            View view = convertView;

            if (view == null)
            {
                if (activity == null)
                {
                    throw new RuntimeException();
                }

                LayoutInflater inflater = activity.getLayoutInflater();

                // A recycled convertView skips inflation, so every field below is set again on
                // each call.
                view = inflater.inflate(R.layout.drawer_item, null);
            }

            MenuItem menuItem = menu.getItem(position);

            ImageView imageView = (ImageView)view.findViewById(R.id.image_view);

            imageView.setImageDrawable(menuItem.getIcon());

            float alpha;

            if (menuItem.isEnabled())
            {
                alpha = 1.0f;
            }
            else
            {
                // Disabled items dim the icon with the theme's disabledAlpha; the title is dimmed
                // by setEnabled(false) instead.
                alpha = AppUtils.getThemeFloat(activity, android.R.attr.disabledAlpha);
            }

            view.findViewById(R.id.image_view).setAlpha(alpha);

            TextView textView = (TextView)view.findViewById(R.id.text_view);

            textView.setText(menuItem.getTitle());

            view.findViewById(R.id.text_view).setEnabled(menuItem.isEnabled());

            return view;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Rows of disabled items are not clickable, so the item click listener does not see
            // them.
            return menu.getItem(position).isEnabled();
        }

        final Menu menu;
    }

    private MenuAdapter adapter;
}
