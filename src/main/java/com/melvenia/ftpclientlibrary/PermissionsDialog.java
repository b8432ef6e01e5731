/*
 * Shows twelve checkboxes for the Unix permission bits of one or more directory items. It reports
 * the chosen mode, a recursive flag and a files/folders target through OnApplyListener.
 * createDialog merges the items' permissions into one value that seeds the checkboxes, then
 * attaches listeners so each change re-evaluates Apply. The merged value, the flags and the views
 * live in fields shared by createDialog, the button callbacks, getNewPermissions and
 * updateApplyButtonState. Those helpers therefore rely on createDialog having looked up the views
 * first.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

public final class PermissionsDialog extends ManagedDialog {
    /**
     * Bit flags for the applyTo argument of onApply; both together mean folders and files.
     */
    public static final int MASK_FOLDERS = 1;
    public static final int MASK_FILES = 2;

    public interface OnApplyListener {
        void onApply(int permissions, boolean applyRecursively, int applyTo);
    }

    private final DirectoryItem items[];
    private final OnApplyListener listener;

    /**
     * Merged mode of the items: -1 means no item has been read yet and null means some item
     * reported no permissions. Any other value is the shared mode or the OR of differing modes.
     */
    private Integer permissions = -1;

    private CheckBox ownerRCheckBox;
    private CheckBox ownerWCheckBox;
    private CheckBox ownerXCheckBox;
    private CheckBox groupRCheckBox;
    private CheckBox groupWCheckBox;
    private CheckBox groupXCheckBox;
    private CheckBox worldRCheckBox;
    private CheckBox worldWCheckBox;
    private CheckBox worldXCheckBox;
    private CheckBox setUidCheckBox;
    private CheckBox setGidCheckBox;
    private CheckBox stickyCheckBox;

    /**
     * dirFound records a directory that is not a link among the items and decides whether the
     * recursive controls are shown. multiple records that the items had differing modes, which
     * keeps Apply enabled.
     */
    private boolean dirFound;
    private boolean multiple;
    private CheckBox applyRecursivelyCheckBox;
    private RadioButton applyToFoldersAndFilesRadioButton;
    private RadioButton applyToFoldersRadioButton;
    private RadioButton applyToFilesRadioButton;

    public PermissionsDialog(DirectoryItem items[], OnApplyListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog createDialog(BaseActivity activity, Bundle savedInstanceState) {
        View view = activity.getLayoutInflater().inflate(R.layout.permissions, null);

        TextView fileTextView = (TextView) view.findViewById(R.id.file_text_view);
        fileTextView.setText(items.length == 1 ? items[0].name() : AppUtils.getString(R.string.multiple_files));

        ownerRCheckBox = (CheckBox) view.findViewById(R.id.owner_r_check_box);
        ownerWCheckBox = (CheckBox) view.findViewById(R.id.owner_w_check_box);
        ownerXCheckBox = (CheckBox) view.findViewById(R.id.owner_x_check_box);
        groupRCheckBox = (CheckBox) view.findViewById(R.id.group_r_check_box);
        groupWCheckBox = (CheckBox) view.findViewById(R.id.group_w_check_box);
        groupXCheckBox = (CheckBox) view.findViewById(R.id.group_x_check_box);
        worldRCheckBox = (CheckBox) view.findViewById(R.id.world_r_check_box);
        worldWCheckBox = (CheckBox) view.findViewById(R.id.world_w_check_box);
        worldXCheckBox = (CheckBox) view.findViewById(R.id.world_x_check_box);
        setUidCheckBox = (CheckBox) view.findViewById(R.id.set_uid_check_box);
        setGidCheckBox = (CheckBox) view.findViewById(R.id.set_gid_check_box);
        stickyCheckBox = (CheckBox) view.findViewById(R.id.sticky_check_box);

        if (savedInstanceState == null) {
            for (DirectoryItem item : items) {
                // Links to directories do not count, so a selection made only of such links hides
                // the recursive options.
                if (item.isDirectory() && !item.isLink())
                    dirFound = true;

                if (permissions == null) {
                    // nothing to do
                } else if (permissions == -1) {
                    permissions = item.permissions();
                    } else if (item.permissions() != null) {
                    // Differing modes are merged with OR, so a bit shows as checked if any item
                    // has it; 0644 and 0755 give 0755 and set multiple.
                    if (!item.permissions().equals(permissions)) {
                        permissions |= item.permissions();
                        multiple = true;
                    }
                } else {
                    // A later item without permissions discards the merged value, and the loop
                    // stops because there is nothing left to show.
                    permissions = null;
                    break;
                }
            }

            if (permissions == null || permissions == -1)
                view.findViewById(R.id.no_data_text_view).setVisibility(View.VISIBLE);
            else {
                // Each box mirrors one octal bit; 0755 checks owner r, w and x plus group and
                // world r and x, with the three special bits clear.
                ownerRCheckBox.setChecked((permissions & 0400) != 0);
                ownerWCheckBox.setChecked((permissions & 0200) != 0);
                ownerXCheckBox.setChecked((permissions & 0100) != 0);
                groupRCheckBox.setChecked((permissions & 0040) != 0);
                groupWCheckBox.setChecked((permissions & 0020) != 0);
                groupXCheckBox.setChecked((permissions & 0010) != 0);
                worldRCheckBox.setChecked((permissions & 0004) != 0);
                worldWCheckBox.setChecked((permissions & 0002) != 0);
                worldXCheckBox.setChecked((permissions & 0001) != 0);
                setUidCheckBox.setChecked((permissions & 04000) != 0);
                setGidCheckBox.setChecked((permissions & 02000) != 0);
                stickyCheckBox.setChecked((permissions & 01000) != 0);
            }
        }

        // With null or -1 the no-data text is shown and no checkbox listener is attached, so
        // toggling boxes does not re-evaluate Apply.
        if (permissions == null || permissions == -1)
            view.findViewById(R.id.no_data_text_view).setVisibility(View.VISIBLE);
        else {
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateApplyButtonState();
                }
            };
            ownerRCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            ownerWCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            ownerXCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            groupRCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            groupWCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            groupXCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            worldRCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            worldWCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            worldXCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            setUidCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            setGidCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            stickyCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        }

        applyRecursivelyCheckBox = (CheckBox) view.findViewById(R.id.apply_recursively_check_box);

        // The target radio buttons only matter for a recursive apply, so they are enabled together
        // with this box. The listener reads radio fields assigned further down, which works
        // because it only runs on a later toggle.
        applyRecursivelyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyToFoldersAndFilesRadioButton.setEnabled(isChecked);
                applyToFoldersRadioButton.setEnabled(isChecked);
                applyToFilesRadioButton.setEnabled(isChecked);
                updateApplyButtonState();
            }
        });

        // When no item is a directory, the recursive box and all three radio buttons are hidden.
        applyRecursivelyCheckBox.setVisibility(dirFound ? View.VISIBLE : View.GONE);

        applyToFoldersAndFilesRadioButton = (RadioButton) view.findViewById(R.id.apply_to_folders_and_files_radio_button);
        applyToFoldersAndFilesRadioButton.setVisibility(dirFound ? View.VISIBLE : View.GONE);

        applyToFilesRadioButton = (RadioButton) view.findViewById(R.id.apply_to_files_radio_button);
        applyToFilesRadioButton.setVisibility(dirFound ? View.VISIBLE : View.GONE);

        applyToFoldersRadioButton = (RadioButton) view.findViewById(R.id.apply_to_folders_radio_button);
        applyToFoldersRadioButton.setVisibility(dirFound ? View.VISIBLE : View.GONE);

        // onStart runs when the dialog starts and its buttons exist, so the initial Apply state is
        // set there.
        AlertDialog dialog = new AlertDialog(activity) {
            @Override
            public void onStart() {
                updateApplyButtonState();
            }
        };

        dialog.setTitle(R.string.permissions);
        dialog.setView(view);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int newPermissions = getNewPermissions();

                // applyTo is read from the radio buttons: 3 for folders and files, 1 for folders,
                // otherwise 2 for files, including when none is checked.
                listener.onApply(newPermissions, applyRecursivelyCheckBox.isChecked(), applyToFoldersAndFilesRadioButton.isChecked() ? MASK_FOLDERS | MASK_FILES : applyToFoldersRadioButton.isChecked() ? MASK_FOLDERS : MASK_FILES);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.cancel), AppConstants.NO_OP_LISTENER);

        return dialog;
    }

    /**
     * Rebuilds the mode from the checkboxes. The bits are disjoint, so adding them equals OR-ing
     * them: owner rw, group r and world r give 0400+0200+0040+0004 = 0644.
     */
    private int getNewPermissions() {
        Integer newPermissions = 0;

        if (ownerRCheckBox.isChecked()) newPermissions += 0400;
        if (ownerWCheckBox.isChecked()) newPermissions += 0200;
        if (ownerXCheckBox.isChecked()) newPermissions += 0100;
        if (groupRCheckBox.isChecked()) newPermissions += 0040;
        if (groupWCheckBox.isChecked()) newPermissions += 0020;
        if (groupXCheckBox.isChecked()) newPermissions += 0010;
        if (worldRCheckBox.isChecked()) newPermissions += 0004;
        if (worldWCheckBox.isChecked()) newPermissions += 0002;
        if (worldXCheckBox.isChecked()) newPermissions += 0001;
        if (setUidCheckBox.isChecked()) newPermissions += 04000;
        if (setGidCheckBox.isChecked()) newPermissions += 02000;
        if (stickyCheckBox.isChecked()) newPermissions += 01000;

        return newPermissions;
    }

    /**
     * Apply stays enabled for mixed modes, recursive applies or missing data, and otherwise needs
     * a change from the merged mode. The null test comes before the comparison, which unboxes
     * permissions and would throw on null.
     */
    private void updateApplyButtonState() {
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(multiple || applyRecursivelyCheckBox.isChecked() || permissions == null || getNewPermissions() != permissions);
    }
}
