/*
 * Builds a dialog for one transfer: the direction in the title, the server and the source and
 * target folders in text views, and the transfer's log entries as a list. Values are copied from
 * the Transfer when this object is constructed, so entries logged later do not appear. The neutral
 * button sends the plain log text through an ACTION_SEND intent and is disabled when there are no
 * entries; the positive button only closes the dialog.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;


import java.util.ArrayList;
import java.util.List;

final class TransferInfoDialog extends ManagedDialog {

	private final TransferQueue.TransferType transferType;
	private final String serverName;
	private final String sourceFolder;
	private final String targetFolder;

	//----------

	private final List<LogEntry> entries;

	//----------

	TransferInfoDialog(TransferQueue.Transfer transfer) {

		transferType = transfer.getType();
		serverName = AppUtils.siteDescription(transfer.getSite());
		sourceFolder = transfer.getSourcePath();
		targetFolder = transfer.getTargetPath();
		// A separate list, so the adapter's count and items stay fixed while the transfer keeps
		// logging.
		entries = new ArrayList<>(transfer.getLogEntries());
	}

	//----------

	private LogFormatter formatter;

	//----------

	private String buildLogText() {

		StringBuilder stringBuilder = new StringBuilder();

		// One line per entry, trimmed; an entry with null text still gives an empty line, e.g.
		// texts "a ", null and "b" give "a\n\nb\n".
		for (int i = 0; i < entries.size(); i++) {

			if (entries.get(i).getText() != null) {

				stringBuilder.append(entries.get(i).getText().trim());
			}

			stringBuilder.append("\n");
		}

		//----------

		return stringBuilder.toString();
	}

	@Override
	public Dialog createDialog(final BaseActivity activity, Bundle savedBundle) {

		// Created here because it needs the activity, and before the adapter that uses it.
		formatter = new LogFormatter(activity);

		View view = activity.getLayoutInflater().inflate(R.layout.transfer_info, null);

		((TextView) view.findViewById(R.id.server_text_view)).setText(serverName);
		((TextView) view.findViewById(R.id.source_folder_text_view)).setText(sourceFolder);
		((TextView) view.findViewById(R.id.target_folder_text_view)).setText(targetFolder);

		ListView listView = (ListView) view.findViewById(R.id.list_view);

		AppUtils.setEmptyMessage(activity, listView, R.string.no_messages_logged);

		listView.setAdapter(new BaseAdapter() {

			@Override
			@SuppressLint("InflateParams")
			public View getView(int position, View convertView, ViewGroup parent) {

				if (convertView == null) {

					// The inflated row is itself the TextView; LinkMovementMethod lets links in
					// the formatted text be tapped.
					convertView = activity.getLayoutInflater().inflate(R.layout.transfer_info_item, null);

					((TextView) convertView).setMovementMethod(LinkMovementMethod.getInstance());
				}

				LogEntry entry = entries.get(position);

				CharSequence text = formatter.format(entry);

				((TextView) convertView).setText(text);

				return convertView;
			}

			@Override
			public boolean isEnabled(int position) {

				// Rows cannot be selected or clicked as list items.
				return false;
			}

			@Override
			public Object getItem(int position) {

				return null;
			}

			@Override
			public long getItemId(int position) {

				return 0;
			}

			@Override
			public int getCount() {

				return entries.size();
			}
		});

		//----------

		AlertDialog alertDialog = new AlertDialog(activity) {

			@Override
			public void onStart() {

				// AlertDialog buttons exist only once the dialog is shown, hence the lookup in
				// onStart.
				Button neutralButton = getButton(BUTTON_NEUTRAL);

				if (entries.size() == 0) {

					neutralButton.setEnabled(false);

				} else {

					// A listener set directly on the button replaces the dialog's own handling, so
					// sharing does not dismiss the dialog.
					neutralButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							try {

								getActivity().startActivity(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, buildLogText()).setType("text/plain"));

							} catch (ActivityNotFoundException e) {

								// When no app accepts the send intent, a toast is shown instead of
								// the exception propagating.
								AppUtils.showToastById(R.string.activity_not_found, Toast.LENGTH_LONG);
							}
						}
					});
				}
			}
		};

		// Any type other than DOWNLOAD is titled as an upload.
		alertDialog.setTitle(transferType.equals(TransferQueue.TransferType.DOWNLOAD) ? R.string.download_n : R.string.upload_n);
		alertDialog.setView(view);
		// The no-op listener only creates the button; the share action is attached in onStart.
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, AppUtils.getString(R.string.share), AppConstants.NO_OP_LISTENER);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.close), AppConstants.NO_OP_LISTENER);

		return alertDialog;
	}
}
