package com.melvenia.ftpclientlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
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
 * A dialog with a title, exactly one EditText, and two buttons -
 * a positive button and a "Cancel" button.  The positive button is enabled
 * when and only when the listener's onValidateInput() returns true.
 **/

public final class EditTextDialog {

	/**
	 * Callbacks run on the thread that created the dialog; onCancel fires for the Cancel button
	 * and for back-key cancellation.
	 */
	static public interface OnEventListener {

		public void onApply(EditTextDialog dialog);
		public void onCancel(EditTextDialog dialog);
		public boolean onTryApply(EditTextDialog dialog);
		public boolean onValidateInput(EditTextDialog dialog);

		}

	private EditText editText;

	private OnEventListener listener;
	private AlertDialog dialog;

	/**
	 * By default, suggestions are turned off for the field.
	 */
	public EditTextDialog(Activity activity, String title, String hint, String initialText, int verb, OnEventListener listener) {
		this(activity, title, hint, initialText, verb, listener, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}

	public EditTextDialog(Activity activity, String title, String hint, String initialText, int verb, OnEventListener listener, int inputType) {
	    // Inflate the dialog layout
	    LayoutInflater inflater = activity.getLayoutInflater();
	    View layout = inflater.inflate(R.layout.edit_field, null);

	    // Initialize listener of interface-defined events
	    this.listener = listener;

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
    	  if (Util.isApiLevelLessThan(11)) {
    	    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
      		}
      	}
	    editText.addTextChangedListener(new TextWatcher(){
        public void afterTextChanged(Editable arg0) {
        	}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	updateOkButton();
        	}
      	});

	    // Create and show our AlertDialog
	    dialog = new AlertDialog.Builder(activity)
	      .setIcon(0)
	      .setTitle(title)
	      .setView(layout)
	      .setPositiveButton(verb, new DialogInterface.OnClickListener() {
          // The builder needs a listener to create the button, but its default behaviour of
          // dismissing on every click is replaced below.
          public void onClick(DialogInterface dialog, int id) {
            // do nothing - the click handler installed below decides whether to dismiss the dialog
	        	}
	      	})
	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
        	  // call onCancel() method
        	  EditTextDialog.this.listener.onCancel(EditTextDialog.this);
	        	}
	    	})
    	.setOnCancelListener(new DialogInterface.OnCancelListener() {
  			@Override
				public void onCancel(DialogInterface arg0) {
        	  // call onCancel() method
        	  EditTextDialog.this.listener.onCancel(EditTextDialog.this);
					}
	    	})
      .show();

	    // Override the positive button's onClick() handler
	    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    // Replacing the click listener after show() keeps the dialog open when onTryApply()
	    // rejects the input.
	    button.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View arg0) {
	    			// Exit for now if the onTryApply() handler returns false (user entered bad data)
	    			boolean tryApplyOk = EditTextDialog.this.listener.onTryApply(EditTextDialog.this);
	    			if (!tryApplyOk) {
	    				return;
	    			}

	          // Hide the dialog
	    			EditTextDialog.this.dialog.dismiss();

	    			// Post the onApply() call to run after this click has been handled
	    			Handler handler = new Handler();
	    			// onApply() is posted so that it runs after the dismiss and after this click
	    			// has returned.
	    			handler.post(new Runnable() {
	    				@Override
							public void run() {
	    					EditTextDialog.this.listener.onApply(EditTextDialog.this);
	    				}
						});
	        	}
	    	});

    // Keeps the soft keyboard visible while the dialog is shown.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	    // Sets the first enabled state, because no text change has happened yet.
	    updateOkButton();
			}
	
	/**
	 * Returns null if called before the dialog has been shown; in this class the dialog is shown
	 * in the constructor.
	 */
	public Button getButton() {
		return dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		}
	
	public String getText() {
		return editText.getText().toString();
		}

	/**
	 * Setting text fires the watcher, so onValidateInput() is asked again.
	 */
	public void setText(String text) {
		editText.setText(text);
		}

  /***
		 * Enable the positive button only if the OnEventListener
		 * accepts the current input.
		 **/

	private void updateOkButton() {
		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    button.setEnabled(listener.onValidateInput(this));
		}

	}
