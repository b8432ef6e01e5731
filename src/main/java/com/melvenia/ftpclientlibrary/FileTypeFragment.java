/*
 * Lets the user list, add, edit, delete and reset the mapping from file extensions to content
 * types. fileTypes, a sorted map read from the database in onCreate, is the in-memory copy the
 * list shows row by row; for add, edit and delete the database is written first and the map
 * changed only when the write reports success, after which the MIME type resolver is reloaded.
 * selectedKeys holds the extensions picked for multi-select, and a non-empty set turns taps into
 * toggles and the options menu into the context menu. Each selection change goes through
 * refreshViews, which redraws the rows and invalidates the options menu.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

public final class FileTypeFragment extends AppFragment
{
    private void showDeleteDialog()
    {
        // The message is singular for one key and the counted form otherwise, so three selected
        // keys give the _d string filled with 3.
        MessageDialog dialog = new MessageDialog(null, selectedKeys.size() == 1 ?
            getString(R.string.confirm_delete_selected_item) : AppUtils.getText(
                R.string.confirm_delete_selected_items_d, selectedKeys.size()), null,
            getString(R.string.delete), getString(R.string.cancel), null,
            new MessageDialog.ChoiceCallback()
        {
            @Override
            public void onChoice(int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    // All deletes share one transaction; setTransactionSuccessful is skipped if a
                    // delete throws, and the finally block always ends the transaction.
                    App.getInstance().getDbManager().beginTransaction();

                    try
                    {
                        for (String selectedKey : selectedKeys)
                        {
                            if (App.getInstance().getDbManager().deleteFileType(selectedKey))
                            {
                                // A key leaves the map only when the database reports it deleted,
                                // so the list keeps rows that were not removed.
                                fileTypes.remove(selectedKey);
                            }
                        }

                        App.getInstance().getDbManager().setTransactionSuccessful();
                    }
                    finally
                    {
                        App.getInstance().getDbManager().endTransaction();
                    }

                    // Empties the selection and redraws the list and the menu.
                    clearSelection();

                    App.getInstance().getMimeTypeResolver().reload();
                }
            }
        });

        showDialog(dialog);
    }

    private void editSelected()
    {
        // The edit item is shown only for exactly one selected key, so the array's first element
        // is that key.
        showEditDialog((String)selectedKeys.toArray()[0]);
    }

    private void showNewDialog()
    {
        // Starts the editor blank; isAllowed shows a message and refuses an extension already in
        // fileTypes.
        FileTypeEditorDialog dialog = new FileTypeEditorDialog("", "", new FileTypeEditorDialog.FileTypeListener()
        {
            @Override
            public void onApply(String extension, String contentType)
            {
                App.getInstance().getDbManager().beginTransaction();

                boolean success;

                try
                {
                    // If insertFileType throws, the exception passes through the finally block and
                    // success is never read.
                    success = App.getInstance().getDbManager().insertFileType(extension, contentType);

                    App.getInstance().getDbManager().setTransactionSuccessful();
                }
                finally
                {
                    App.getInstance().getDbManager().endTransaction();
                }

                if (success)
                {
                    fileTypes.put(extension, contentType);

                    // Called with nothing selected too, so the list redraws and shows the new row.
                    clearSelection();

                    App.getInstance().getMimeTypeResolver().reload();
                }
            }

            @Override
            public boolean isAllowed(String extension)
            {
                boolean ok;

                if (fileTypes.containsKey(extension))
                {
                    showDialog(new MessageDialog(R.string.extension_already_defined));

                    ok = false;
                }
                else
                {
                    ok = true;
                }

                return ok;
            }
        });

        showDialog(dialog);
    }

    private void clearSelection()
    {
        // With a selection, clearing it also invalidates the options menu to leave the context
        // menu; with none, only the rows are redrawn.
        if (selectedKeys.size() > 0)
        {
            selectedKeys.clear();

            refreshViews();
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshViews()
    {
        adapter.notifyDataSetChanged();

        // Lets inflateMenu choose again between the normal and selection menus.
        getActivity().invalidateOptionsMenu();
    }

    private void showEditDialog(String key)
    {
        String contentType = fileTypes.get(key);

        // isAllowed always returns true here, so the editor's extension check never blocks a save.
        FileTypeEditorDialog dialog = new FileTypeEditorDialog(key, contentType, new FileTypeEditorDialog.FileTypeListener()
        {
            @Override
            public void onApply(String extension, String contentType)
            {
                if (App.getInstance().getDbManager().updateFileType(extension, contentType))
                {
                    // put overwrites the value for an existing key, so the map mirrors the row the
                    // database just updated.
                    fileTypes.put(extension, contentType);

                    clearSelection();

                    App.getInstance().getMimeTypeResolver().reload();
                }
            }

            @Override
            public boolean isAllowed(String extension)
            {
                return true;
            }
        });

        showDialog(dialog);
    }

    @Override
    public boolean handleBackPress()
    {
        // Back first leaves selection mode; only with no selection does it return false, so the
        // activity finishes.
        if (inSelectionMode())
        {
            selectedKeys.clear();

            refreshViews();

            return true;
        }

        return false;
    }

    public void showLoadDefaultsDialog()
    {
        MessageDialog dialog = new MessageDialog(null,
            getString(R.string.confirm_load_default_file_types), null, getString(R.string.load),
            getString(R.string.cancel), null, new MessageDialog.ChoiceCallback()
        {
            @Override
            public void onChoice(int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    App.getInstance().getDbManager().loadDefaultFileTypes();

                    // The map is replaced by a fresh read rather than patched entry by entry.
                    fileTypes = App.getInstance().getDbManager().getFileTypes();

                    adapter.notifyDataSetChanged();

                    App.getInstance().getMimeTypeResolver().reload();
                }
            }
        });

        showDialog(dialog);
    }

    @Override
    @SuppressLint({"InflateParams"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.file_type_fragment, null);

        ListView listView = (ListView)view.findViewById(R.id.list_view);

        // The adapter is created here, so inSelectionMode and inflateMenu work only after
        // onCreateView has run.
        adapter = new TypeAdapter();

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // In selection mode a tap toggles the row; otherwise it opens the editor for that
                // extension.
                if (adapter.hasSelection())
                {
                    adapter.toggleSelection(adapter.getKey(position));
                }
                else
                {
                    showEditDialog(adapter.getKey(position));
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A first long press starts a selection with this key; with a selection open,
                // AppUtils.updateSelection gets every key, the current set and this key.
                String key = adapter.getEntry(position).getKey();

                if (adapter.hasSelection())
                {
                    adapter.updateSelection(key);
                }
                else
                {
                    adapter.select(key);
                }

                return true;
            }
        });

        // Draws the rows and builds the menu for the current selection state.
        refreshViews();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        fileTypes = App.getInstance().getDbManager().getFileTypes();

        selectedKeys = new HashSet<>();
    }

    public boolean inSelectionMode()
    {
        return adapter.hasSelection();
    }

    public void handleMenuItem(int itemId)
    {
        // Up goes through the activity's back handling, so it first leaves selection mode if one
        // is open.
        if (itemId == android.R.id.home)
        {
            getActivity().onBackPressed();
        }
        else if (itemId == R.id.ft_new_item)
        {
            showNewDialog();
        }
        else if (itemId == R.id.ft_load_defaults)
        {
            showLoadDefaultsDialog();
        }
        else if (itemId == R.id.ft_delete_item)
        {
            showDeleteDialog();
        }
        else if (itemId == R.id.ft_edit_item)
        {
            editSelected();
        }
    }

    public void inflateMenu(Menu menu, MenuInflater menuInflater)
    {
        if (adapter.hasSelection())
        {
            menuInflater.inflate(R.menu.file_types_context, menu);

            MenuItem item = menu.findItem(R.id.ft_edit_item);

            // Edit is visible only for exactly one selected key, which editSelected relies on.
            item.setVisible(adapter.isSingleSelected());
        }
        else
        {
            menuInflater.inflate(R.menu.file_types, menu);
        }
    }

    private class TypeAdapter extends BaseAdapter
    {
        public Map.Entry<String, String> getEntry(int position)
        {
            // Rows follow TreeMap key order, so keys "", "jpg" and "txt" put the no-extension type
            // at row 0; each call copies all entries into a new array.
            return (Map.Entry<String, String>)fileTypes.entrySet().toArray()[position];
        }

        void toggleSelection(String key)
        {
            if (selectedKeys.contains(key))
            {
                selectedKeys.remove(key);
            }
            else
            {
                selectedKeys.add(key);
            }

            refreshViews();
        }

        boolean hasSelection()
        {
            return selectedKeys.size() > 0;
        }

        String getKey(int position)
        {
            return getEntry(position).getKey();
        }

        void select(String key)
        {
            if (!selectedKeys.contains(key))
            {
                selectedKeys.add(key);

                refreshViews();
            }
        }

        boolean isSingleSelected()
        {
            return selectedKeys.size() == 1;
        }

        void updateSelection(String key)
        {
            AppUtils.updateSelection(fileTypes.keySet(), selectedKeys, key);

            refreshViews();
        }

        @Override
        public int getCount()
        {
            return fileTypes.size();
        }

        @Override
        public Object getItem(int position)
        {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @SuppressLint({"InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            if (view == null)
            {
                // The listener is attached once per new row and reads the key from the tag, which
                // is rewritten on every bind, so recycled rows toggle the right key.
                view = getActivity().getLayoutInflater().inflate(R.layout.file_type_item, null);

                ImageView imageView = (ImageView)view.findViewById(R.id.image_view);

                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String key = (String)v.getTag();

                        toggleSelection(key);
                    }
                });
            }

            Map.Entry<String, String> entry = getEntry(position);

            String extension = entry.getKey();
            String fileName;

            // The empty key is the no-extension type: it shows a label string and passes
            // "noextension" to the icon lookup, while others pass a dot plus the extension, as
            // ".pdf" for "pdf".
            if (extension.equals(""))
            {
                extension = getString(R.string.no_extension);

                fileName = "noextension";
            }
            else
            {
                fileName = "." + extension;
            }

            String contentType = entry.getValue();

            TextView textView = (TextView)view.findViewById(R.id.name_text_view);

            textView.setText(extension);

            textView = (TextView)view.findViewById(R.id.info_text_view);

            textView.setText(contentType);

            ImageView imageView = (ImageView)view.findViewById(R.id.image_view);

            Drawable drawable = AppUtils.getIconForMime(getActivity(), fileName, contentType);

            // Falls back to the theme's generic file icon when no icon is found for the type.
            imageView.setImageDrawable(drawable != null ? drawable : AppUtils.getThemeDrawable(getActivity(),
                R.attr.file_icon));

            String key = entry.getKey();

            imageView.setTag(key);

            // Activated state marks the selected rows.
            view.setActivated(selectedKeys.contains(key));

            return view;
        }
    }

    //  Types
    //      Key % extension
    //      Value % type

    private HashSet<String> selectedKeys;
    private TypeAdapter adapter;
    /**
     * Sorted by extension, which fixes each row's position; replaced as a whole when defaults are
     * loaded.
     */
    private TreeMap<String, String> fileTypes;
}
