/*
 * Builds an AlertDialog that shows only the credential fields the Site's protocol uses, prefilled
 * from the Site. Once shown, it focuses the first empty field. It keeps Connect enabled only while
 * a needed user name is present. Connect copies the fields back into the Site, dismisses the
 * dialog, and posts the listener's onConnect to a Handler. Cancel closes the dialog without
 * writing anything.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;

/**
 * Prompts for the credentials the connection's protocol uses, writes them back into the given
 * Site, and calls the listener after the dialog has closed.
 */
public final class CredentialsDialog extends ManagedDialog {

  /**
   * Invoked after Connect has saved the fields into the Site and the dialog has been dismissed.
   */
  public interface OnConnectListener {
    public void onConnect();
    }

  /**
   * Set in createDialog from the protocol and read by updateConnectButtonState, so that method
   * depends on createDialog having run.
   */
  private boolean needsUser;

  private EditText domainEditText;
  private TableRow domainTableRow;
  private EditText userEditText;
  /**
   * Kept so updateConnectButtonState can reach the positive button; it stays null until
   * builder.create runs.
   */
  private AlertDialog alertDialog;
  private final Site params;
  private final OnConnectListener listener;

  public CredentialsDialog(final Site params, final OnConnectListener listener) {
    this.params = params;
    this.listener = listener;
    }

  @Override
  public Dialog createDialog(final BaseActivity activity, Bundle state) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    LayoutInflater inflater = activity.getLayoutInflater();
    View view = inflater.inflate(R.layout.credentials, null);
    builder.setView(view);

    domainEditText = (EditText)view.findViewById(R.id.domain_edit_text);
    domainTableRow = (TableRow)view.findViewById(R.id.domain_table_row);
    userEditText = (EditText)view.findViewById(R.id.user_edit_text);
    final EditText passwordEditText = (EditText)view.findViewById(R.id.password_edit_text);
    final View accountTableRow = view.findViewById(R.id.account_table_row);
    final EditText accountEditText = (EditText)view.findViewById(R.id.account_edit_text);
    final View privateKeyTableRow = view.findViewById(R.id.private_key_table_row);
    final EditText privateKeyEditText = (EditText)view.findViewById(R.id.private_key_edit_text);
    Button privateKeyButton = (Button)view.findViewById(R.id.private_key_button);
    // The parent directory of the current key path becomes the chooser's starting folder, and the
    // chosen path is written back into the key field.
    privateKeyButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Show dialog to select private key file
        // Get current private key file path
        String initialDir = AppUtils.parentPath(privateKeyEditText.getText().toString());
        // Show dialog
        getManager().addDialog(new FileChooserDialog(FileChooserDialog.ChooserMode.FILE, initialDir, new FileChooserDialog.PathSelectListener() {
          public void onPathSelected(String path) {
            privateKeyEditText.setText(path);
            }
          }));
        }
      });

    domainEditText.setText(params.getDomain());
  	userEditText.setText(params.getUser());
  	// The watcher is added after the prefill, because an earlier setText would call
  	// updateConnectButtonState while alertDialog is still null.
  	userEditText.addTextChangedListener(new TextWatcher(){
      public void afterTextChanged(Editable arg0) {
        }
      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateConnectButtonState();
        }
    	});
  	passwordEditText.setText(params.getPassword());

    boolean needsDomain = params.getProtocol().usesDomain();
    needsUser = params.getProtocol().needsUser();
    boolean needsAccount = params.getProtocol().usesAccount();
    boolean needsPrivateKey = params.getProtocol().usesPrivateKey();

    // Rows for unused fields are hidden, not removed, and Connect still copies their contents into
    // the Site.
    if (needsDomain) {
      domainEditText.setText(params.getDomain());
      }
    else {
      domainTableRow.setVisibility(android.view.View.GONE);
      }

    if (needsAccount) {
      accountEditText.setText(params.getAccount());
      }
    else {
      accountTableRow.setVisibility(android.view.View.GONE);
      }

    if (needsPrivateKey) {
      privateKeyEditText.setText(params.getPrivateKey());
      }
    else {
      privateKeyTableRow.setVisibility(android.view.View.GONE);
      }
	
    builder.setIcon(0);
    builder.setTitle(R.string.credentials);
    builder.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				params.setUser(userEditText.getText().toString());
    		params.setPassword(passwordEditText.getText().toString());
	    	params.setAccount(accountEditText.getText().toString());
	    	params.setPrivateKey(privateKeyEditText.getText().toString());
		    params.setDomain(domainEditText.getText().toString());
		    dismiss();
		    // Posting delays onConnect until this click handler and the dismissal have returned,
		    // so the listener runs with the dialog already closed.
		    new Handler().post(new Runnable() {
					@Override
					public void run() {
						listener.onConnect();
					}
		    	});
			}
      });
    builder.setNegativeButton(R.string.cancel, null);
    alertDialog = builder.create();
    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {

    // Focus the first empty field, or select the first field if none is empty
    EditText currentEditText;
    // This focus logic runs once shown, so the views are attached when focus is requested.
    if (needsDomain && params.getDomain().equals("")) {
      // Checks go in field order: domain, user, password, account, key. Domain, account and key
      // count only when the protocol uses them; for example, a Site with a user but an empty
      // password focuses the password field.
      currentEditText = domainEditText;
      }
    else if (params.getUser().equals("")) {
      currentEditText = userEditText;
      }
    else if (params.getPassword().equals("")) {
      currentEditText = passwordEditText;
      }
    else if (needsAccount && params.getAccount().equals("")) {
      currentEditText = accountEditText;
      }
    else if (needsPrivateKey && params.getPrivateKey().equals("")) {
      currentEditText = privateKeyEditText;
      }
    else {
      // When nothing is empty, the first visible field gets focus with its text selected, so
      // typing replaces it.
      if (needsDomain) {
        currentEditText = domainEditText;
        }
      else {
        currentEditText = userEditText;
        }
      currentEditText.selectAll();
      }
    currentEditText.requestFocus();

    // Called again here because the button may not exist before the dialog is shown.
    updateConnectButtonState();
      }
    });

    // Keeps the soft keyboard visible while the dialog's window has focus.
    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    return alertDialog;
    }

  private void updateConnectButtonState() {
    // Connect stays enabled when the protocol needs no user; otherwise it is enabled only while
    // the user field is non-empty, so clearing the name disables it.
    Button connectButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    if (connectButton != null)
    connectButton.setEnabled(!needsUser || !userEditText.getText().toString().equals(""));
    }

  }
