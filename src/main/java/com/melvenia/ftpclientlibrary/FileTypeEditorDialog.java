/*
 * Edits one extension-to-content-type pair in a managed dialog. Both fields start from the
 * constructor values, and every edit re-runs updateApplyButton, so Apply is enabled only while the
 * content type is non-empty. On Apply the extension is checked first, then the content type. A
 * failed check queues a message dialog through the manager and leaves this one open; otherwise the
 * listener's isAllowed decides whether to dismiss and call onApply with both values.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

final class FileTypeEditorDialog extends ManagedDialog {
    private final String extension;
    private final String contentType;
    private final FileTypeListener listener;
    private EditText extensionEdit;
    private EditText contentTypeEdit;

    FileTypeEditorDialog(String extension, String contentType, FileTypeListener listener) {
        this.extension = extension;
        this.contentType = contentType;
        this.listener = listener;
    }

    /**
     * A dot anywhere fails at once, and an empty string passes before the name check: "tar.gz" is
     * refused, "" is accepted, and "txt" is left to isValidName.
     */
    private boolean isValidExtension(String value) {
        if (value.contains("."))
            return false;
        if (value.equals(""))
            return true;
        return AppUtils.isValidName(value);
    }

    private boolean isValidContentType(String value) {
        return AppUtils.isValidMimeType(value);
    }

    /**
     * Only the content type field decides, so an empty extension with a typed content type still
     * enables Apply. The dialog must already be started, because getButton has no button to return
     * before that.
     */
    private void updateApplyButton() {
        AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!contentTypeEdit.getText().toString().equals(""));
    }

    @Override
    public Dialog createDialog(BaseActivity activity, Bundle savedState) {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateApplyButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        View mainView = activity.getLayoutInflater().inflate(R.layout.file_type_editor, null, false);
        extensionEdit = (EditText) mainView.findViewById(R.id.extension_edit_text);
        // The text is set before the watcher is attached, so filling the field doesn't call
        // updateApplyButton while no dialog exists yet.
        extensionEdit.setText(extension);
        extensionEdit.addTextChangedListener(textWatcher);
        contentTypeEdit = (EditText) mainView.findViewById(R.id.content_type_edit_text);
        contentTypeEdit.setText(contentType);
        contentTypeEdit.addTextChangedListener(textWatcher);
        // When a content type is given, the extension can't be changed and focus starts in the
        // content type field.
        if (!contentType.equals("")) {
            extensionEdit.setEnabled(false);
            contentTypeEdit.requestFocus();
        }

        AlertDialog dialog = new AlertDialog(activity) {
            @Override
            public void onStart() {
                // The click listener is replaced after start so that a failed check keeps the
                // dialog open; the listener passed to setButton would close it on any tap.
                getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String extension = extensionEdit.getText().toString();
                        String contentType = contentTypeEdit.getText().toString();
                        if (!isValidExtension(extension)) {
                            getManager().addDialog(new MessageDialog(R.string.invalid_extension));
                        } else if (!isValidContentType(contentType)) {
                            getManager().addDialog(new MessageDialog(R.string.invalid_content_type));
                        } else if (listener.isAllowed(extension)) {
                            // The dialog is dismissed before onApply runs.
                            dismiss();
                            listener.onApply(extension, contentType);
                        }
                    }
                });
                updateApplyButton();
            }
        };
        dialog.setView(mainView);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.apply), AppConstants.NO_OP_LISTENER);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), AppConstants.NO_OP_LISTENER);
        return dialog;
    }

    interface FileTypeListener {
        boolean isAllowed(String extension);

        void onApply(String extension, String mimeType);
    }
}
