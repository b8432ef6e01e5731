/*
 * Shows a dialog for changing the owner and group of one or more directory items and reports the
 * choice through OnApplyListener. createDialog builds an inner AlertDialog subclass that pre-fills
 * the owner and group fields with the value every item shares. A field is left empty when the
 * items differ or any item lacks that value. Text and checkbox changes re-run a check that enables
 * Apply only for usable input. Apply hands the typed owner, the group (empty when left unchanged)
 * and the recursive flag to the listener.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public final class OwnershipDialog extends ManagedDialog
{
    /**
     * Items and listener are kept so that each createDialog call can build a fresh Window from
     * them.
     */
    private final DirectoryItem[] items;
    private final OnApplyListener listener;

    public OwnershipDialog(DirectoryItem[] items, OnApplyListener listener)
    {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public Dialog createDialog(BaseActivity activity, Bundle state)
    {
        // Passing true keeps the apply-recursively box visible here; it is still disabled unless
        // one of the items is a directory.
        return new Window(activity, items, true, listener);
    }

    private static final class Window extends AlertDialog
    {
        private OnApplyListener onApplyListener;
        private EditText ownerEditText, groupEditText;
        private CheckBox applyRecursivelyCheckBox;

        /**
         * Common owner and group of the items: null only before the first item is read, empty when
         * the items disagree or one has no value, otherwise the shared value. They are also the
         * baseline the Apply check compares against.
         */
        private String owner, group;

        public Window(Activity activity, DirectoryItem[] items, boolean showApplyRecursively, OnApplyListener onApplyListener)
        {
            super(activity);

            setOwnerActivity(activity);
            this.onApplyListener = onApplyListener;

            setIcon(0);
            setTitle(R.string.ownership);

            View layout = activity.getLayoutInflater().inflate(R.layout.ownership, null);
            setView(layout);

            TextView fileTextView = (TextView) layout.findViewById(R.id.file_text_view);
            fileTextView.setText((items.length == 1) ? items[0].name() : AppUtils.getString(R.string.multiple_files));

            ownerEditText = (EditText) layout.findViewById(R.id.owner_edit_text);
            groupEditText = (EditText) layout.findViewById(R.id.group_edit_text);
            applyRecursivelyCheckBox = (CheckBox) layout.findViewById(R.id.apply_recursively_check_box);
            if (!showApplyRecursively) applyRecursivelyCheckBox.setVisibility(View.GONE);

            // noOwner and noGroup freeze a value at empty once an item lacks it, so later items
            // cannot overwrite it. For example, owners "u1", "u1" give "u1", while "u1", "u2" give
            // "" and the empty value then sticks for the rest of the loop.
            boolean dirFound = false, noOwner = false, noGroup = false;
            for (DirectoryItem item : items)
            {
                if (item.isDirectory()) dirFound = true;

                if (!noOwner)
                {
                    if (item.owner() == null || item.owner().equals(""))
                    {
                        owner = "";
                        noOwner = true;
                    }
                    else if (owner == null)
                        owner = item.owner();
                        else if (!owner.equals("") && !item.owner().equals(owner))
                        owner = "";
                }

                if (!noGroup)
                {
                    if (item.group() == null || item.group().equals(""))
                    {
                        group = "";
                        noGroup = true;
                    }
                    else if (group == null)
                        group = item.group();
                        else if (!group.equals("") && !item.group().equals(group))
                        group = "";
                }
            }

            // Warns the user that at least one item had no owner or no group data.
            if (noOwner || noGroup) layout.findViewById(R.id.no_data_text_view).setVisibility(View.VISIBLE);

            TextWatcher textWatcher = new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    updateApplyButtonState();
                }
            };

            // The text is set before the watcher is attached, so pre-filling does not run the
            // Apply check before the dialog is shown.
            ownerEditText.setText(owner);
            ownerEditText.addTextChangedListener(textWatcher);
            groupEditText.setText(group);
            groupEditText.addTextChangedListener(textWatcher);

            // Recursion only matters when at least one item is a directory, so otherwise the box
            // stays disabled.
            applyRecursivelyCheckBox.setEnabled(dirFound);
            applyRecursivelyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    updateApplyButtonState();
                }
            });

            setButton(BUTTON_POSITIVE, AppUtils.getString(R.string.apply), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    String newOwner = ownerEditText.getText().toString();
                    String newGroup = groupEditText.getText().toString();
                    // An unchanged group is sent as empty, so the listener receives a non-empty
                    // group only when the user edited it.
                    if (newGroup.equals(group)) newGroup = "";
                    Window.this.onApplyListener.onApply(newOwner, newGroup, applyRecursivelyCheckBox.isChecked());
                }
            });
            setButton(BUTTON_NEGATIVE, AppUtils.getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
        }

        @Override
        public void show()
        {
            // The Apply check runs after super.show() because the positive button is only
            // available once the dialog has been shown.
            super.show();
            updateApplyButtonState();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        /**
         * Apply is enabled only when the owner is non-empty and neither field contains a space. It
         * also needs either recursion ticked or at least one field changed, so pre-filled
         * "u1"/"g1" left as they are keep Apply off.
         */
        private void updateApplyButtonState()
        {
            boolean enable = true;

            String newOwner = ownerEditText.getText().toString();
            if (newOwner.equals("")) enable = false;

            String newGroup = groupEditText.getText().toString();
            if (newOwner.contains(" ") || newGroup.contains(" ")) enable = false;

            if (enable)
            {
                if (!applyRecursivelyCheckBox.isChecked())
                {
                    if (newOwner.equals(owner) && newGroup.equals(group))
                    {
                        enable = false;
                    }
                    else
                    {
                        enable = true;
                    }
                }
            }

            getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
        }
    }

    public interface OnApplyListener
    {
        void onApply(String owner, String group, boolean applyRecursively);
    }
}
