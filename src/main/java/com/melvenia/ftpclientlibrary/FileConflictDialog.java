package com.melvenia.ftpclientlibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Asks how to handle a name clash (file details of both sides, Resume only when resumable) and
 * reports one ConflictChoice to the listener asynchronously; the dialog cannot be cancelled, so a
 * choice arrives only through one of its two buttons.
 */
public final class FileConflictDialog extends ManagedDialog {
	
	public enum ConflictChoice {
	  REPLACE_IF_OLDER,
	  REPLACE_IF_OLDER_ALL, 
	  REPLACE, 
  	REPLACE_ALL, 
	  RESUME, 
  	RESUME_ALL,
	  SKIP,
  	SKIP_ALL,
	  CANCEL,
  	}
	
  public static interface ConflictChoiceListener {

    public void onConflictChoice(ConflictChoice result);
    
    }

  private View layout;
  private RadioButton skipRadioButton;
  private RadioButton replaceRadioButton;
  private RadioButton replaceIfOlderRadioButton;
  private CheckBox checkBox;

  private ConflictChoiceListener listener;
  private final String name;
  private final DirectoryItem source;
  private final DirectoryItem target;
  private final boolean resumable;
  
  public FileConflictDialog(
      String name,
      DirectoryItem source,
      DirectoryItem target,
      boolean resumable,
      ConflictChoiceListener listener) {
    this.name = name;
    this.source = source;
    this.target = target;
    this.resumable = resumable;
    this.listener = listener;
    }

  /**
   * Built again on each show, so the layout is inflated anew; checked buttons come back through
   * the saved dialog state.
   */
  @Override
  public Dialog createDialog(BaseActivity activity, Bundle state) {
  	// Uses the detailed layout, which shows the date and size of both files and offers "Replace if
  	// older".
    layout = activity.getLayoutInflater().inflate(R.layout.file_exists, null);

    // Initialize the "Replace if older" radio button
    replaceIfOlderRadioButton = (RadioButton)layout.findViewById(R.id.replace_if_older_radio_button);

    // Initialize the name text view
    TextView nameTextView = (TextView)layout.findViewById(R.id.file_text_view);
    nameTextView.setText(name);

    // Initialize the file metadata text views
    TextView sourceTextView = (TextView)layout.findViewById(R.id.source_text_view);
    sourceTextView.setText(AppUtils.formatItemInfo(source));
    TextView targetTextView = (TextView)layout.findViewById(R.id.target_text_view);
    targetTextView.setText(AppUtils.formatItemInfo(target));
    
    // When resume is not possible, the Resume option is hidden, so the fall-through Resume result
    // can only come from a layout where it is visible.
    if (!resumable) {
      RadioButton resumeRadioButton = (RadioButton)layout.findViewById(R.id.resume_radio_button);
      resumeRadioButton.setVisibility(View.GONE);
    	}

    // Store references to the form widgets

    // Initialize the "Skip" radio button
    skipRadioButton = (RadioButton)layout.findViewById(R.id.skip_radio_button);

    // Initialize the "Replace" radio button
    replaceRadioButton = (RadioButton)layout.findViewById(R.id.replace_radio_button);

    // Initialize the "Do this for all subsequent files" checkbox
    checkBox = (CheckBox)layout.findViewById(R.id.check_box);
	    
    // Build the dialog

    return new AlertDialog.Builder(activity)
      .setCancelable(false)
      .setIcon(AppUtils.getThemeDrawable(activity, R.attr.warning_dialog_icon))
      .setView(layout)
      .setTitle(R.string.file_exists)
      .setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          ConflictChoice result;
          // When checked, the "_ALL" variant is reported, meaning the choice applies to subsequent
          // files.
          boolean all = checkBox.isChecked();
          // "Replace if older" is chosen
          if ((replaceIfOlderRadioButton != null) && replaceIfOlderRadioButton.isChecked()) {
            result = all ? ConflictChoice.REPLACE_IF_OLDER_ALL : ConflictChoice.REPLACE_IF_OLDER;
          	}
          else if (replaceRadioButton.isChecked()) {
            // "Replace" is chosen
            result = all ? ConflictChoice.REPLACE_ALL : ConflictChoice.REPLACE;
          	}
          else if (skipRadioButton.isChecked()) {
	          // "Skip" is chosen
            result = all ? ConflictChoice.SKIP_ALL : ConflictChoice.SKIP;
          	}
          else {
          	// "Resume" is chosen
            result = all ? ConflictChoice.RESUME_ALL : ConflictChoice.RESUME;
          	}
          // Report the result after this click has been handled
          reportResult(result);
        	}
      	})
      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	reportResult(ConflictChoice.CANCEL);
        	}
    	})
      .create();
		}

  /**
   * Posting delivers the result after the click handler and the dialog's own dismissal have
   * finished; the Handler binds to the calling thread's looper.
   */
  private void reportResult(final ConflictChoice result) {
		// Post the result to the listener
		Handler handler = new Handler();
		handler.post(new Runnable() {
    	public void run() {
    		listener.onConflictChoice(result);
    	}
    	});
		}

	}
