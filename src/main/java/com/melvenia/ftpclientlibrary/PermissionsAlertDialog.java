/*
 * Shows one dialog for the mode bits of the given items and reports the chosen mode to the
 * listener. The constructor merges the items' modes into one value, ticks the matching boxes, and
 * then attaches a shared listener. After that, every toggle re-runs updateApplyButtonState, which
 * compares the boxes against the merged value. Apply sends the mode rebuilt by getNewPermissions,
 * together with the recursive flag.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Dialog for editing the mode bits of one or more items. The listener receives the new mode and
 * whether to recurse.
 */
public final class PermissionsAlertDialog extends AlertDialog
{
    private OnApplyListener onApplyListener;
    /**
     * Holds -1 until an item with a known mode is seen. After the constructor it is the merged
     * mode the boxes started from, which updateApplyButtonState compares against.
     */
    private int permissions = -1;
    private CheckBox ownerRCheckBox, ownerWCheckBox, ownerXCheckBox, groupRCheckBox, groupWCheckBox, groupXCheckBox, worldRCheckBox, worldWCheckBox, worldXCheckBox, setUidCheckBox, setGidCheckBox, stickyCheckBox, applyRecursivelyCheckBox;
    /**
     * Set once two items with known but different modes were found, so the ticked boxes are a
     * union rather than any one item's mode.
     */
    private boolean multiple;

    public PermissionsAlertDialog(Activity activity, DirectoryItem[] items, boolean showApplyRecursively, OnApplyListener onApplyListener)
    {
        super(activity);

        setOwnerActivity(activity);
        this.onApplyListener = onApplyListener;

        setIcon(0);
        setTitle(R.string.permissions);

        View layout = activity.getLayoutInflater().inflate(R.layout.permissions, null);
        setView(layout);

        TextView fileTextView = (TextView) layout.findViewById(R.id.file_text_view);
        // A single item is named. Any other count shows the generic multiple-files label.
        fileTextView.setText((items.length == 1) ? items[0].getName() : Util.getString(R.string.multiple_files));

        ownerRCheckBox = (CheckBox) layout.findViewById(R.id.owner_r_check_box);
        ownerWCheckBox = (CheckBox) layout.findViewById(R.id.owner_w_check_box);
        ownerXCheckBox = (CheckBox) layout.findViewById(R.id.owner_x_check_box);
        groupRCheckBox = (CheckBox) layout.findViewById(R.id.group_r_check_box);
        groupWCheckBox = (CheckBox) layout.findViewById(R.id.group_w_check_box);
        groupXCheckBox = (CheckBox) layout.findViewById(R.id.group_x_check_box);
        worldRCheckBox = (CheckBox) layout.findViewById(R.id.world_r_check_box);
        worldWCheckBox = (CheckBox) layout.findViewById(R.id.world_w_check_box);
        worldXCheckBox = (CheckBox) layout.findViewById(R.id.world_x_check_box);
        setUidCheckBox = (CheckBox) layout.findViewById(R.id.set_uid_check_box);
        setGidCheckBox = (CheckBox) layout.findViewById(R.id.set_gid_check_box);
        stickyCheckBox = (CheckBox) layout.findViewById(R.id.sticky_check_box);
        applyRecursivelyCheckBox = (CheckBox) layout.findViewById(R.id.apply_recursively_check_box);
        // Hidden rather than removed, so the Apply handler can still read its checked state.
        if (!showApplyRecursively) applyRecursivelyCheckBox.setVisibility(View.GONE);

        // Becomes true if any item is a directory. This is the only condition that enables the
        // recursive box.
        boolean dirFound = false;
        for (DirectoryItem item : items)
        {
            if (item.isDirectory()) dirFound = true;

            // A later item with mode -1 is skipped, but an unknown first item leaves -1 for the
            // next item to replace. Example: 0x1ED (rwxr-xr-x) then 0x1A4 (rw-r--r--) gives 0x1ED
            // | 0x1A4 = 0x1ED, with multiple set.
            if (permissions == -1)
            {
                // First file
                permissions = item.getPermissions();
            }
            else if ((permissions != item.getPermissions()) && (item.getPermissions() != -1))
            {
                // Mutually different from other files.
                permissions |= item.getPermissions();
                multiple = true;
            }
        }

        // One listener instance serves every box, including the recursive one, since each change
        // needs the same re-check.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                updateApplyButtonState();
            }
        };

        // When no item has known permissions, every box stays unchecked. getNewPermissions can
        // never return -1, so Apply stays enabled.
        if (permissions == -1)
        {
            ((TextView) layout.findViewById(R.id.no_data_text_view)).setVisibility(View.VISIBLE);
        }
        else
        {
            // Unix mode bits: 0x100 to 0x01 are rwx for owner, group and world. 0x800 is setuid,
            // 0x400 is setgid and 0x200 is sticky.
            ownerRCheckBox.setChecked((permissions & 0x100) != 0);
            // Listeners are attached after setChecked so the initial state does not call
            // updateApplyButtonState before the buttons exist.
            ownerRCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

            ownerWCheckBox.setChecked((permissions & 0x80) != 0);
            ownerWCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

            ownerXCheckBox.setChecked((permissions & 0x40) != 0);
            ownerXCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

            groupRCheckBox.setChecked((permissions & 0x20) != 0);
            groupRCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

            groupWCheckBox.setChecked((permissions & 0x10) != 0);
            groupWCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

            groupXCheckBox.setChecked((permissions & 0x08) != 0);
            groupXCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

            worldRCheckBox.setChecked((permissions & 0x04) != 0);
            worldRCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

            worldWCheckBox.setChecked((permissions & 0x02) != 0);
            worldWCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

            worldXCheckBox.setChecked((permissions & 0x01) != 0);
            worldXCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

            setUidCheckBox.setChecked((permissions & 0x800) != 0);
            setUidCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

            setGidCheckBox.setChecked((permissions & 0x400) != 0);
            setGidCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

            stickyCheckBox.setChecked((permissions & 0x200) != 0);
            stickyCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        }

        // When no directory is selected the box is only disabled, so it stays visible but cannot
        // be ticked.
        applyRecursivelyCheckBox.setEnabled(dirFound);
        applyRecursivelyCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        setButton(BUTTON_POSITIVE, Util.getString(R.string.apply), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // One mode goes to the listener for all items, so on a mixed selection every item
                // receives the same bits shown in the boxes.
                int newPermissions = getNewPermissions();
                PermissionsAlertDialog.this.onApplyListener.onApply(newPermissions, applyRecursivelyCheckBox.isChecked());
            }
        });
        // Does nothing itself. The dialog closes as AlertDialog does after any button click, and
        // the listener is not called.
        setButton(BUTTON_NEGATIVE, Util.getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
    }

    /**
     * Rebuilds the mode from the check boxes. Each constant is a distinct bit, so adding them
     * equals OR-ing them. All boxes checked gives 0xFFF.
     */
    private int getNewPermissions()
    {
        int newPermissions = 0;

        if (ownerRCheckBox.isChecked()) newPermissions += 0x100;
        if (ownerWCheckBox.isChecked()) newPermissions += 0x80;
        if (ownerXCheckBox.isChecked()) newPermissions += 0x40;

        if (groupRCheckBox.isChecked()) newPermissions += 0x20;
        if (groupWCheckBox.isChecked()) newPermissions += 0x10;
        if (groupXCheckBox.isChecked()) newPermissions += 0x08;

        if (worldRCheckBox.isChecked()) newPermissions += 0x04;
        if (worldWCheckBox.isChecked()) newPermissions += 0x02;
        if (worldXCheckBox.isChecked()) newPermissions += 0x01;

        if (setUidCheckBox.isChecked()) newPermissions += 0x800;
        if (setGidCheckBox.isChecked()) newPermissions += 0x400;
        if (stickyCheckBox.isChecked()) newPermissions += 0x200;

        return newPermissions;
    }

    @Override
    public void show()
    {
        super.show();
        // Must follow super.show(), because getButton returns null before that.
        updateApplyButtonState();
    }

    /**
     * Apply stays enabled for mixed selections and recursive runs, because the result may differ
     * per item even when the boxes match the combined value.
     */
    private void updateApplyButtonState()
    {
        // Example: one item with 0x1A4. Unticking owner write gives 0x124, which is not 0x1A4, so
        // Apply is enabled. Ticking it again restores equality and disables Apply, unless
        // recursion is ticked.
        getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(multiple || applyRecursivelyCheckBox.isChecked() || getNewPermissions() != permissions);
    }

    public interface OnApplyListener
    {
        void onApply(int permissions, boolean applyRecursively);
    }
}
