package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

/**
 * A dialog with a title, an optional message, exactly one EditText, and two buttons -
 * a positive button and a "Cancel" button.  The positive button is enabled
 * when and only when the listener's isValid() returns true.
 **/

public final class InputDialog extends ManagedDialog {

	/**
	 * Callbacks run on the UI thread. onConfirm runs for the positive button; the dialog stays
	 * open until the listener dismisses it, and getText still answers after that.
	 */
	static public interface InputListener {

		public void onConfirm(InputDialog dialog);
		public boolean isValid(InputDialog dialog);

		}

	private EditText editText;

	private InputListener listener;
	private AlertDialog dialog;
	private final String title;
	private final String message;
	private final String initialText;
	private final String hint;
	private final String positiveText;

	/**
	 * Suggestions are turned off for the field.
	 */
	private final int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

	/**
	 * Message, initial text and hint may be null.
	 */
	public InputDialog(String title, String message, String initialText, String hint, String positiveText, InputListener listener) {
		this.title = title;
		this.message = message;
		this.initialText = initialText;
		this.hint = hint;
		this.positiveText = positiveText;
		this.listener = listener;
		}

	@Override
	public Dialog createDialog(BaseActivity activity, Bundle state) {
	    // Inflate the dialog layout
	    LayoutInflater inflater = activity.getLayoutInflater();
	    View layout = inflater.inflate(R.layout.edit_field, null);

	    // Initialize EditText widget
	    editText = (EditText)layout.findViewById(R.id.edit_text);
	    // Initial text is set before the watcher is attached, because the dialog does not exist
	    // yet and updateOkButton() would dereference it.
	    editText.setText(initialText);
	    editText.setHint(hint);
	    editText.setInputType(inputType);
	    // When bit 0x10 of the input type is set, API levels below 11 get an explicit password
	    // mask on the text.
	    if ((inputType & 0x10) != 0) {
    	  if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
    	    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
      		}
      	}
	    editText.addTextChangedListener(new TextWatcher(){
        public void afterTextChanged(Editable s) {
        	}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	updateOkButton();
        	}
      	});

	    // Create our AlertDialog; the dialog manager shows it
	    dialog = new AlertDialog.Builder(activity)
	      .setIcon(0)
	      .setTitle(title)
	      .setMessage(message)
	      .setView(layout)
	      .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
          // The builder needs a listener to create the button, but its default behaviour of
          // dismissing on every click is replaced below.
          public void onClick(DialogInterface dialog, int id) {
            // do nothing - the click handler installed below decides whether to dismiss the dialog
	        	}
	      	})
	    .setNegativeButton(R.string.cancel, null)
      .create();

	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	      @Override
	      public void onShow(DialogInterface dialogInterface) {
	    // Override the positive button's onClick() handler
	    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    // Replacing the click listener once shown keeps the dialog open until the listener
	    // dismisses it.
	    button.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View view) {
	    			InputDialog.this.listener.onConfirm(InputDialog.this);
	        	}
	    	});

	    // Sets the first enabled state, because no text change has happened yet.
	    updateOkButton();
	      }
	    });

    // Keeps the soft keyboard visible while the dialog is shown.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	    return dialog;
			}
	
	/**
	 * Returns null if called before the dialog has been shown.
	 */
	public Button getButton() {
		return dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		}
	
	public String getText() {
		return editText.getText().toString();
		}

	/**
	 * Setting text fires the watcher, so isValid() is asked again.
	 */
	public void setText(String text) {
		editText.setText(text);
		}

  /***
		 * Enable the positive button only if the InputListener
		 * accepts the current input. The button is null until the dialog is set up.
		 **/

	private void updateOkButton() {
		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    if (button != null)
    button.setEnabled(listener.isValid(this));
		}

	}
