/*
 * Lets the user pick a local file or folder path inside a modal dialog and reports it through
 * PathSelectListener. The constructor fixes the mode and the start path, falling back to external
 * storage when the given path is null or not canonical. In folder mode it also sets a filter that
 * lists only directories. createDialog wires the path button, the parent button and the list, then
 * calls updateList. updateList relists currentPath into the entries array that the inline adapter
 * reads. File mode reports a path when a file is tapped, and folder mode reports currentPath from
 * the Choose button.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Modal dialog for choosing a file or folder path in another context.
 */
final class FileChooserDialog extends ManagedDialog {

	interface PathSelectListener {
		void onPathSelected(String newValue);
	}

	private String       currentPath;
	private ItemFilter   filter;
	private final PathSelectListener   listener;
	private final ChooserMode          mode;
	private       DirectoryItem[]      entries;
	private       Button               pathButton;
	private       ImageButton          parentButton;
	private       BrowserListView      listView;
	enum ChooserMode {
		FILE, FOLDER
	}

	/**
	 * Needs pathButton, parentButton and listView, so it can only run once createDialog has bound
	 * them. A null listing becomes an empty array, so the adapter shows an empty list. The parent
	 * button is disabled only at "/".
	 */
	private void updateList() {
		entries = null;

		pathButton.setText(currentPath);
		parentButton.setEnabled(!currentPath.equals("/"));

		entries = AppUtils.listFiltered(currentPath, filter);
		if (entries != null) {
			Arrays.sort(entries, new DirectoryItemComparator());
		} else {
			entries = new DirectoryItem[0];
		}

		adapter.notifyDataSetChanged();

		ViewCompat.jumpDrawablesToCurrentState(listView);
		listView.setScrollPosition(new ScrollPosition(0, 0));
		listView.awakenScrollBars();
	}

	/**
	 * Reads entries directly, so the notifyDataSetChanged call in updateList is what makes a new
	 * listing appear. Rows are looked up by position, which is why getItemId returns a constant.
	 */
	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return null != entries ? entries.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return entries[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one and inflates only when none is given.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.chooser_item, parent, false);
			}

			final DirectoryItem item = entries[position];

			final ImageView imageView = (ImageView) convertView.findViewById(R.id.image_view);
			final Drawable  drawable  = AppUtils.getItemIcon(getActivity(), item);
			imageView.setImageDrawable(drawable);

			final TextView  textView  = (TextView) convertView.findViewById(R.id.text_view);
			textView.setSingleLine(App.getInstance().getSettings().getTruncateLongPaths());
			textView.setText(item.name());

			return convertView;
		}
	};

	FileChooserDialog(ChooserMode mode, String initialPath, PathSelectListener listener) {
		this.mode = mode;

		if (null != initialPath && AppUtils.isCanonicalPath(initialPath)) {
			this.currentPath = initialPath;
		} else {
			this.currentPath = AppUtils.getExternalStoragePath();
		}

		this.listener = listener;

		// File mode leaves filter null, so listFiltered receives null there.
		if (mode.equals(ChooserMode.FOLDER)) {
			filter = new ItemFilter() {
				@Override
				public boolean accept(DirectoryItem item) {
					return item.isDirectory();
				}
			};
		}
	}

	@Override
	public Dialog createDialog(final BaseActivity activity, Bundle savedInstanceState) {
		final View view = activity.getLayoutInflater().inflate(R.layout.chooser, null);

		/// Prepare the path as an edit button with long-click functionality
		pathButton = (Button) view.findViewById(R.id.pathButton);
		pathButton.setSingleLine(App.getInstance().getSettings().getTruncateLongPaths());
		AppUtils.setLongClickHint(pathButton, R.string.path);
		pathButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens a path input. isValid rejects unchanged text and non-canonical paths, so
				// onConfirm only receives a new canonical path before it relists.
				getManager().addDialog(new InputDialog(null, null, currentPath,
						activity.getString(R.string.path),
						activity.getString(R.string.continue_), new InputDialog.InputListener() {
					@Override
					public void onConfirm(InputDialog dialog) {
						dialog.dismiss();

						currentPath = dialog.getText();
						updateList();
					}

					@Override
					public boolean isValid(InputDialog dialog) {
						// Make sure the value has changed and is valid
						final String newPath = dialog.getText();

						// Check if the target path is the same as the current path
						if (newPath.equals(currentPath)) {
							return false;
						}

						// Make sure the path is valid
						if (!AppUtils.isCanonicalPath(newPath)) {
							return false;
						}

						return true;
					}
				}));
			}
		});

		/// Prepare button to navigate one directory towards root
		parentButton = (ImageButton) view.findViewById(R.id.parentFolderButton);
		parentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Takes the parent of the path shown on the button, which updateList keeps equal
				// to currentPath.
				currentPath = AppUtils.parentPath(pathButton.getText().toString());
				updateList();
			}
		});
		AppUtils.setLongClickHint(parentButton, R.string.parent_folder);

		/// Prepare and fill the list view with directory contents

		// Assign adapter used with list view
		listView = (BrowserListView) view.findViewById(R.id.list_view);
		listView.setAdapter(adapter);

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(mode.equals(ChooserMode.FILE) ? R.string.choose_file : R.string.choose_folder);
		builder.setView(view);
		builder.setNegativeButton(R.string.cancel, null);
		// Folder mode lists only directories, so a tap there always descends into one. In file
		// mode a tap on a directory descends, and a tap on a file finishes the dialog.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				final String         path = pathButton.getText().toString();
				final DirectoryItem item = entries[position];

				if (mode.equals(ChooserMode.FILE)) {
					if (item.isDirectory()) {
						currentPath = AppUtils.joinPath(path, item.name());

						updateList();
					} else {
						// Finish dialog and call listener
						getDialog().dismiss();
						// The path is joined from the shown directory and the item name, for
						// example "/sdcard" and "a.txt" give "/sdcard/a.txt".
						listener.onPathSelected(AppUtils.joinPath(path, item.name()));
					}
				} else {
					currentPath = AppUtils.joinPath(path, item.name());

					updateList();
				}
			}
		});

		// Continue after listener has been attached
		updateList();

		// Only folder mode gets a Choose button, and it reports the directory currently shown.
		if (mode.equals(ChooserMode.FOLDER)) {
			builder.setPositiveButton(R.string.choose, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Finish dialog and call listener
					getDialog().dismiss();
					listener.onPathSelected(currentPath);
				}
			});
		}

		return builder.create();
	}
}
