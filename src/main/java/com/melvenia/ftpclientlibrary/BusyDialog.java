/*
 * Builds the dialog shown while work is in progress. With no message id it is a bare dialog with
 * no title, no dimming and a transparent background that holds the busy layout. With a message id
 * it is a non-cancelable alert dialog holding the busy_text layout with that text.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/** Dialog that shows a busy state, optionally with a message. */
final class BusyDialog extends ManagedDialog {

	/** Initialize a busy dialog without a message. */
	BusyDialog() {
		messageId = null;
	}

	/** Initialize a busy dialog with a message. */
	BusyDialog(int messageId) {
		this.messageId = messageId;
	}

	private final Integer messageId;

	@Override
	@SuppressLint("InflateParams")
	public Dialog createDialog(BaseActivity activity, Bundle savedInstanceState) {
		if (messageId == null) {
			final Dialog dialog = new Dialog(activity) {
			};
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			// The platform requires requestFeature to be called before setContentView below, so
			// this order must stay.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

			final View view = activity.getLayoutInflater().inflate(R.layout.busy, null);
			dialog.setContentView(view);

			return dialog;
		} else {
			final View view = activity.getLayoutInflater().inflate(R.layout.busy_text, null);

			final TextView textView = (TextView) view.findViewById(R.id.text_view);
			textView.setText(messageId);

			final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog(activity) {
			};
			// Back presses cannot dismiss this variant.
			dialog.setCancelable(false);
			dialog.setView(view);

			return dialog;
		}
	}
}
