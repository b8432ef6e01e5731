package com.melvenia.ftpclientlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Asks how to handle a name clash and reports one Result to the listener asynchronously; the
 * dialog cannot be cancelled, so a result arrives only through one of its two buttons.
 */
public final class FileExistsDialog {
	
	public enum Result {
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
	
  public static interface OnResultListener {

    public void onResult(Result result);
    
    }

  private View layout;
  private RadioButton skipRadioButton;
  private RadioButton replaceRadioButton;
  private RadioButton replaceIfOlderRadioButton;
  private CheckBox checkBox;

  private OnResultListener listener;
  
  /**
   * Uses the layout without file details; that layout has no "Replace if older" button, so the
   * field stays null.
   */
  public FileExistsDialog(Activity activity, String name, OnResultListener listener) {
  	this(activity, R.layout.file_exists_no_info, listener);
  	
  	TextView textView = (TextView)layout.findViewById(R.id.text_view);
  	textView.setText(Util.formatString(R.string.file_exists_message_s, name));
  	}

  public FileExistsDialog(
      Activity activity,
      String name,
      long sourceSize,
      long sourceLastModified,
      long targetSize,
      long targetLastModified,
      boolean resumable,
      OnResultListener listener) {
  	// Uses the detailed layout, which shows the date and size of both files and offers "Replace if
  	// older".
  	this(activity, R.layout.file_exists, listener);

    // Initialize the "Replace if older" radio button
    replaceIfOlderRadioButton = (RadioButton)layout.findViewById(R.id.replace_if_older_radio_button);

    // Initialize the name text view
    TextView nameTextView = (TextView)layout.findViewById(R.id.file_text_view);
    nameTextView.setText(name);

    // Initialize the file metadata text views
    TextView sourceTextView = (TextView)layout.findViewById(R.id.source_text_view);
    sourceTextView.setText(Util.formatDateTime(sourceLastModified) + ", " + Util.formatSize(sourceSize));
    TextView targetTextView = (TextView)layout.findViewById(R.id.target_text_view);
    targetTextView.setText(Util.formatDateTime(targetLastModified) + ", " + Util.formatSize(targetSize));
    
    // When resume is not possible, the Resume option is hidden, so the fall-through Resume result
    // can only come from a layout where it is visible.
    if (!resumable) {
      RadioButton resumeRadioButton = (RadioButton)layout.findViewById(R.id.resume_radio_button);
      resumeRadioButton.setVisibility(View.GONE);
    	}
  	}

  private FileExistsDialog(Activity activity, int resourceId, final OnResultListener listener) {
	  this.listener = listener;

    // Inflate the dialog layout
    LayoutInflater inflater = activity.getLayoutInflater();
    layout = inflater.inflate(resourceId, null);

    // Store references to the form widgets

    // Initialize the "Skip" radio button
    skipRadioButton = (RadioButton)layout.findViewById(R.id.skip_radio_button);

    // Initialize the "Replace" radio button
    replaceRadioButton = (RadioButton)layout.findViewById(R.id.replace_radio_button);

    // Initialize the "Do this for all subsequent files" checkbox
    checkBox = (CheckBox)layout.findViewById(R.id.check_box);
	    
    // Show the dialog

    new AlertDialog.Builder(activity)
      .setCancelable(false)
      .setIcon(Util.getThemeDrawable(activity, R.attr.warning_dialog_icon))
      .setView(layout)
      .setTitle(R.string.file_exists)
      .setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface arg0, int arg1) {
          Result result;
          // When checked, the "_ALL" variant is reported, meaning the choice applies to subsequent
          // files.
          boolean all = checkBox.isChecked();
          // The null check covers the no-info layout, which has no "Replace if older" button.
          if ((replaceIfOlderRadioButton != null) && replaceIfOlderRadioButton.isChecked()) {
            result = all ? Result.REPLACE_IF_OLDER_ALL : Result.REPLACE_IF_OLDER;
          	}
          else if (replaceRadioButton.isChecked()) {
            // "Replace" is chosen
            result = all ? Result.REPLACE_ALL : Result.REPLACE;
          	}
          else if (skipRadioButton.isChecked()) {
	          // "Skip" is chosen
            result = all ? Result.SKIP_ALL : Result.SKIP;
          	}
          else {
          	// "Resume" is chosen
            result = all ? Result.RESUME_ALL : Result.RESUME;
          	}
          // Report the result after this click has been handled
          reportResult(result);
        	}
      	})
      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface arg0, int arg1) {
        	reportResult(Result.CANCEL);
        	}
    	})
      .show();
		}

  /**
   * Posting delivers the result after the click handler and the dialog's own dismissal have
   * finished; the Handler binds to the calling thread's looper.
   */
  private void reportResult(final Result result) {
		// Post the result to the listener
		Handler handler = new Handler();
		handler.post(new Runnable() {
    	public void run() {
    		listener.onResult(result);
    	}
    	});
		}

	}
