/*
 * Runs the remote browser tab. It keeps the connected Client and its Site, lists remote
 * directories and caches the listings, and performs remote operations such as changing directory,
 * creating, deleting, renaming, pasting, chmod and chown, size totals, raw commands, uploads and
 * downloads. Each operation is a Task: the client work happens in onExecute, between onPreExecute
 * and onPostExecute, and onExecute blocks on CountDownLatches while dialogs collect answers. When
 * synchronized browsing is on, each remote navigation is chained after a LocalFragment navigation
 * through completion listeners. A ClientException ends in handleClientError, which disconnects and
 * offers to reconnect; other failures show an error dialog.
 */
package com.melvenia.ftpclientlibrary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * Other fragments reach this class through the static instance. Most actions start with
 * isBusy(true), so they are ignored while another Task holds the busy flag.
 */
public final class RemoteFragment extends BrowserFragment {

	/**
	 * Set by onCreate and never cleared here, so getInstance throws a RuntimeException only if it
	 * is called before the first onCreate.
	 */
	private static RemoteFragment instance;

	public static RemoteFragment getInstance() {
		if (instance == null) {
			throw new RuntimeException();
		}
		return instance;
	}

	/**
	 * The Site of the last connection, or the one restored from the saved state. disconnect keeps
	 * it, so canReconnect and reconnect can reuse it.
	 */
	private Site site;
	/**
	 * Local path of a downloaded copy that was opened for editing. onResume checks it against
	 * editFileLastModified to offer an upload of the changes.
	 */
	private String editFilePath;
	/**
	 * Modification time of editFilePath when the editor opened. Only a later time counts as an
	 * edit.
	 */
	private long editFileLastModified;

	/**
	 * A null value means not connected; hasConnection and the menu logic test exactly this.
	 */
	private Client client;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	protected int getTitleRes() {
		return R.string.remote;
	}

	@Override
	public int getTabIndex() {
		// The same index that connect passes to setCurrentTab(2) when it switches to this tab
		// after connecting.
		return 2;
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		// Only the site survives recreation; the client is not in the bundle, so after a process
		// restart client is null and the UI shows the disconnected state.
		if (savedInstanceState != null) {
			site = savedInstanceState.getParcelable("site");
		}
		if (client == null) {
			disconnected();
		}
		else {
			// The client survived (fragment recreated in the same process), so the directory saved
			// in the site is restored into the header without listing it again.
			enableUpButton();
			setCurrentDirectory(site.getRemoteDirectory());
			getDirectoryButton().setText(getCurrentDirectory());
		}
		// Signals the base class only after the buttons reflect the connected or disconnected
		// state.
		notifyInitialized();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (site != null) {
			// The local directory is saved only while synchronized browsing is on. Otherwise it is
			// the empty string, which connected() reads as "nothing to restore locally".
			site.setLocalDirectory(site.getSynchronizedBrowsing() ? getLocalDirectory() : "");
			String currentDirectory = getCurrentDirectory();
			// getCurrentDirectory is null after disconnect, and the saved remote directory must
			// not be overwritten with null.
			if (currentDirectory != null) {
				site.setRemoteDirectory(currentDirectory);
			}
			outState.putParcelable("site", site);
		}
	}

	@Override
	public void onDirectorySelected(String directory) {
		if (isBusy(true)) {
			return;
		}
		// Jumping straight to a picked directory would break the pairing with the local tab, so
		// synchronized browsing is turned off first.
		disableSynchronizedBrowsing();
		changeDirectory(directory, null);
	}

	@Override
	protected void onFileClicked(final DirectoryItem item) {
		if (isBusy(true)) {
			return;
		}
		// The setting decides what a plain tap does. A value outside the three known constants
		// throws, so new settings values need a branch here.
		String action = App.instance().getSettingsManager().getDefaultFileAction();
		if (action.equals(SettingsManager.DEFAULT_FILE_ACTION_VIEW)) {
			viewFile(item);
		}
		else if (action.equals(SettingsManager.DEFAULT_FILE_ACTION_EDIT)) {
			editFile(item);
		}
		else if (action.equals(SettingsManager.DEFAULT_FILE_ACTION_TRANSFER)) {
			download(new DirectoryItem[] {item});
		}
		else {
			throw new RuntimeException();
		}
	}

	@Override
	protected boolean shouldShowFilterIndicator() {
		// The filter indicator only makes sense while a listing from a live connection is shown.
		return super.shouldShowFilterIndicator() && hasConnection();
	}

	@Override
	public void onFolderClicked(final DirectoryItem item) {
		if (isBusy(true)) {
			return;
		}
		folderClicked(item);
	}

	/**
	 * Opens a subfolder. With synchronized browsing, the local tab moves first and the remote
	 * change runs only in the local completion callback. Example: remote /a and local /sd/a,
	 * tapping b moves local to /sd/a/b and then remote to /a/b. If the remote step fails, the
	 * local tab has already moved, so synchronized browsing is disabled instead of undone.
	 */
	private void folderClicked(final DirectoryItem item) {
		final String newPath = Utils.concatPaths(getCurrentDirectory(), item.getName());
		if (site.getSynchronizedBrowsing()) {
			final LocalFragment localFragment = LocalFragment.getInstance();
			// Both tabs must be idle, because the local change directory and the remote change are
			// chained under one busy period.
			if (localFragment.isBusy(true)) {
				return;
			}
			final String localDir = Utils.concatPaths(localFragment.getCurrentDirectory(), item.getName());
			if (localFragment.subfolderExists(item.getName())) {
				// Busy stays set across both asynchronous steps and is cleared in whichever
				// callback ends the chain.
				setBusy(true);
				localFragment.changeDirectory(localDir, new OnCompletionListener() {
					@Override
					public void onCompleted(boolean succeeded) {
						if (succeeded) {
							changeDirectory(newPath, new OnCompletionListener() {
								@Override
								public void onCompleted(boolean succeeded) {
									if (!succeeded) {
										disableSynchronizedBrowsing();
									}
									setBusy(false);
								}
							});
						}
						else {
							setBusy(false);
						}
					}
				});
			}
			else {
				// The matching local subfolder is missing, so the user may create it. Result -1 is
				// treated as the Create choice; any other result leaves both tabs where they are.
				showDialog(new AlertDialogWrapper(Utils.getString(R.string.synchronized_browsing), Utils.formatString(R.string.sync_local_folder_not_found_s, localDir), null, Utils.getString(R.string.create),
						Utils.getString(R.string.cancel), null, new AlertDialogWrapper.OnResultListener() {
							@Override
							public void onResult(int result) {
								if (result == -1) {
									setBusy(true);
									localFragment.createSubfolder(item.getName(), new BrowserFragment.OnCompletionListener() {
										@Override
										public void onCompleted(boolean succeeded) {
											if (succeeded) {
												// Posting defers the retry until createSubfolder's
												// callback has returned; on the retry
												// subfolderExists finds the new folder and the
												// normal paired navigation runs.
												new Handler().post(new Runnable() {
													@Override
													public void run() {
														folderClicked(item);
														setBusy(false);
													}
												});
											}
											else {
												setBusy(false);
											}
										}
									});
								}
							}
						}));
			}
		}
		else {
			changeDirectory(newPath);
		}
	}

	@Override
	public void onNavigateUp() {
		if (isBusy(true)) {
			return;
		}
		// Utils.extractPath gives the parent of the current directory, which is the target of the
		// up action.
		final String newPath = Utils.extractPath(getCurrentDirectory());
		if (site.getSynchronizedBrowsing()) {
			LocalFragment localFragment = LocalFragment.getInstance();
			if (localFragment.isBusy(true)) {
				return;
			}
			String localDir = Utils.extractPath(localFragment.getCurrentDirectory());
			// A null parent means the local tab is already at its top, so neither tab moves and a
			// message is shown.
			if (localDir == null) {
				showDialog(new AlertDialogWrapper(R.string.synchronized_browsing, R.string.sync_local_parent_folder_not_found));
			}
			else {
				setBusy(true);
				localFragment.changeDirectory(localDir, new OnCompletionListener() {
					@Override
					public void onCompleted(boolean succeeded) {
						if (succeeded) {
							// Unlike folderClicked, a failed remote step here leaves synchronized
							// browsing on; only the busy flag is cleared.
							changeDirectory(newPath, new OnCompletionListener() {
								@Override
								public void onCompleted(boolean succeeded) {
									setBusy(false);
								}
							});
						}
						else {
							setBusy(false);
						}
					}
				});
			}
		}
		else {
			changeDirectory(newPath);
		}
	}

	@Override
	public void onShowTip(MainActivity activity, SettingsManager sm) {
		super.onShowTip(activity, sm);
		showDownloadTip(activity, sm);
	}

	/**
	 * Registers the download tip only if it has not been shown yet, and returns whether it did.
	 */
	private boolean showDownloadTip(final MainActivity activity, SettingsManager sm) {
		if (!sm.isTipShown(SettingsManager.TIP_DOWNLOAD)) {
			activity.showTip(new ShowcaseTarget() {
				@Override
				@Nullable
				public View getView() {
					// The target view exists only when this tab is focused, selected, the drawer
					// is closed, a connection exists and items are selected. Otherwise null is
					// returned, since the download menu item is only present in the selection
					// menu.
					return (isFocused() && !isDrawerVisible() && isSelectedTab()) && hasConnection() && getAdapter().hasSelection() ? activity.findViewById(R.id.remote_download_item) : null;
				}
			}, SettingsManager.TIP_DOWNLOAD, R.string.tip_download_text, 500);
			return true;
		}
		return false;
	}

	/**
	 * True once any connection attempt got as far as connected(), because disconnect keeps the
	 * site; the public connect(Site) resets it to null until the new connection completes.
	 */
	public boolean canReconnect() {
		return site != null;
	}

	@Override
	public void populateActionMenu(Menu menu, MenuInflater inflater) {
		// A selection switches to the context menu, whose entries depend on how many items are
		// selected, on whether the first is a file, and on client capabilities.
		if (getAdapter().hasSelection()) {
			inflater.inflate(R.menu.remote_context, menu);
			String action = App.instance().getSettingsManager().getDefaultFileAction();

			final DirectoryItem items[] = getAdapter().getSelectedItems();
			menu.findItem(R.id.remote_rename_item).setVisible(items.length == 1);
			// View and Edit are hidden when they are already the tap action, so the menu offers
			// only the actions a tap does not.
			menu.findItem(R.id.remote_view_item).setVisible(items.length == 1 && items[0].isFile() && !action.equals(SettingsManager.DEFAULT_FILE_ACTION_VIEW));
			menu.findItem(R.id.remote_edit_item).setVisible(items.length == 1 && items[0].isFile() && !action.equals(SettingsManager.DEFAULT_FILE_ACTION_EDIT));
			menu.findItem(R.id.remote_copy_item).setVisible(client.canCopy() && items.length > 0);
			menu.findItem(R.id.remote_permissions_item).setVisible(client.canEditOwnerAndPermissions());
			menu.findItem(R.id.remote_ownership_item).setVisible(client.canEditOwnerAndPermissions());
			menu.findItem(R.id.remote_ownership_item).setVisible(client.canEditOwnerAndPermissions());
			menu.findItem(R.id.remote_stream_item).setVisible(items.length == 1 && items[0].isFile());
		}
		else {
			// Without a selection the general menu is used. Which items are hidden depends on
			// whether a client is connected.
			inflater.inflate(R.menu.remote, menu);
			if (hasConnection()) {
				if (!canPaste()) {
					menu.findItem(R.id.remote_paste_item).setVisible(false);
					menu.findItem(R.id.remote_cancel_cut_copy_item).setVisible(false);
				}
				if (!canSendCommand()) {
					menu.findItem(R.id.remote_send_command_item).setVisible(false);
				}
				if (isEmpty()) {
					menu.findItem(R.id.remote_select_all_item).setVisible(false);
				}
				menu.findItem(R.id.remote_reconnect_item).setVisible(false);
			}
			else {
				menu.findItem(R.id.remote_paste_item).setVisible(false);
				menu.findItem(R.id.remote_new_folder_item).setVisible(false);
				menu.findItem(R.id.remote_refresh_item).setVisible(false);
				menu.findItem(R.id.remote_select_all_item).setVisible(false);
				menu.findItem(R.id.remote_new_file_item).setVisible(false);
				menu.findItem(R.id.remote_filter_item).setVisible(false);
				menu.findItem(R.id.remote_disconnect_item).setVisible(false);
				menu.findItem(R.id.remote_send_command_item).setVisible(false);
				if (canReconnect()) {
					// An empty site name keeps the menu's default reconnect title instead of
					// formatting a blank name into it.
					if (!site.getName().equals("")) {
						menu.findItem(R.id.remote_reconnect_item).setTitle(Utils.formatString(R.string.reconnect_s, site.getName()));
					}
				}
				else {
					menu.findItem(R.id.remote_reconnect_item).setVisible(false);
				}
				menu.findItem(R.id.remote_compare_item).setVisible(false);
				menu.findItem(R.id.remote_cancel_cut_copy_item).setVisible(false);
			}
		}
	}

	@Override
	public void handleAction(int itemId) {
		if (itemId == R.id.remote_paste_item) {
			onPaste();
		}
		else if (itemId == R.id.remote_new_folder_item) {
			onNewFolder();
		}
		else if (itemId == R.id.remote_refresh_item) {
			onRefresh();
		}
		else if (itemId == R.id.remote_select_all_item) {
			onSelectAll();
		}
		else if (itemId == R.id.remote_new_file_item) {
			onNewFile();
		}
		else if (itemId == R.id.remote_compare_item) {
			onCompare();
		}
		else if (itemId == R.id.remote_filter_item) {
			onFilter();
		}
		else if (itemId == R.id.remote_send_command_item) {
			onSendCommand();
		}
		else if (itemId == R.id.remote_disconnect_item) {
			onDisconnect();
		}
		else if (itemId == R.id.remote_reconnect_item) {
			onReconnect();
		}
		else if (itemId == R.id.remote_download_item) {
			onDownload();
		}
		else if (itemId == R.id.remote_rename_item) {
			onRename();
		}
		else if (itemId == R.id.remote_delete_item) {
			onDelete();
		}
		else if (itemId == R.id.remote_cut_item) {
			onCut();
		}
		else if (itemId == R.id.remote_copy_item) {
			onCopy();
		}
		else if (itemId == R.id.remote_size_item) {
			onSize();
		}
		else if (itemId == R.id.remote_ownership_item) {
			onOwnership();
		}
		else if (itemId == R.id.remote_permissions_item) {
			onPermissions();
		}
		else if (itemId == R.id.remote_view_item) {
			onView();
		}
		else if (itemId == R.id.remote_edit_item) {
			onEdit();
		}
		else if (itemId == R.id.remote_stream_item) {
			onStream();
		}
		else if (itemId == R.id.remote_add_to_queue_item) {
			onAddToQueue();
		}
		else if (itemId == R.id.remote_cancel_cut_copy_item) {
			onCancelCutCopy();
		}
	}

	/**
	 * Queues the selection without starting the queue, unlike download, which starts it when
	 * background transfers are enabled.
	 */
	private void onAddToQueue() {
		addToQueue(false);
	}

	private void onCompare() {
		if (isBusy(true)) {
			return;
		}
		LocalFragment localFragment = LocalFragment.getInstance();
		// Compares this listing with the local tab's adapter.
		compare(localFragment.getAdapter());
	}

	private void onCut() {
		if (isBusy(true)) {
			return;
		}
		cut();
	}

	private void onCopy() {
		if (isBusy(true)) {
			return;
		}
		copy();
	}

	private void onDelete() {
		if (isBusy(true)) {
			return;
		}
		// The ordered selection is captured before the dialog opens, so the confirmed delete acts
		// on exactly the items counted in the message.
		final DirectoryItem selectedItems[] = getAdapter().getSelectedItemsOrdered();
		showDialog(new AlertDialogWrapper(Utils.getString(R.string.confirm),
				(selectedItems.length == 1 ? Utils.getString(R.string.confirm_delete_selected_item) : Utils.formatString(R.string.confirm_delete_selected_items_d, selectedItems.length)), null, Utils.getString(R.string.delete),
				Utils.getString(R.string.cancel), null, new AlertDialogWrapper.OnResultListener() {
					@Override
					public void onResult(int result) {
						if (result == -1) {
							// -1 is the Delete choice; any other result just closes the dialog.
							delete(selectedItems);
						}
					}
				}));
	}

	private void onDownload() {
		if (isBusy(true)) {
			return;
		}
		download(getAdapter().getSelectedItemsOrdered());
	}

	private void onView() {
		if (isBusy(true)) {
			return;
		}
		// Index 0 is used because the menu shows View only when exactly one file is selected.
		viewFile(getAdapter().getSelectedItems()[0]);
	}

	private void onEdit() {
		if (isBusy(true)) {
			return;
		}
		editFile(getAdapter().getSelectedItems()[0]);
	}

	private void onOwnership() {
		if (isBusy(true)) {
			return;
		}
		viewOwnership(getAdapter().getSelectedItemsOrdered());
	}

	private void onPermissions() {
		if (isBusy(true)) {
			return;
		}
		viewPermissions(getAdapter().getSelectedItemsOrdered());
	}

	private void onPaste() {
		if (isBusy(true)) {
			return;
		}
		paste();
	}

	private void onSelectAll() {
		// Selecting does not touch the server, so there is no busy check.
		getAdapter().selectAll();
	}

	private void onStream() {
		if (isBusy(true)) {
			return;
		}
		streamFile(getAdapter().getSelectedItems()[0]);
	}

	private void onRename() {
		if (isBusy(true)) {
			return;
		}
		rename(getAdapter().getSelectedItems()[0]);
	}

	private void onSize() {
		if (isBusy(true)) {
			return;
		}
		calculateSize(getAdapter().getSelectedItemsOrdered());
	}

	private void onNewFolder() {
		if (isBusy(true)) {
			return;
		}
		showDialog(new EditTextDialogWrapper(Utils.getString(R.string.new_folder), null, null, Utils.getString(R.string.folder_name), Utils.getString(R.string.create),
				new EditTextDialogWrapper.OnEventListener() {
					@Override
					public void onApply(String enteredText) {
						// The new folder is created under the current directory; createDirectory
						// then refreshes the listing.
						String newDir = Utils.concatPaths(getCurrentDirectory(), enteredText);
						createDirectory(newDir, null);
					}

					@Override
					public boolean onValidateInput(String enteredText) {
						return Utils.isValidFilename(enteredText);
					}

					// Returns false after showing the "exists" message when the name is already in
					// the listing, and true otherwise. The other dialogs in this class return true
					// without a check.
					@Override
					public boolean onTryApply(String textEntered) {
						boolean ignoreApply = false;
						if (getAdapter().containsFile(textEntered)) {
							showDialog(new AlertDialogWrapper(Utils.formatString(R.string.file_exists_s, textEntered)));
						}
						else {
							ignoreApply = true;
						}
						return ignoreApply;
					}
				}));
	}

	private void onNewFile() {
		if (isBusy(true)) {
			return;
		}
		showDialog(new EditTextDialogWrapper(Utils.getString(R.string.new_file), null, null, Utils.getString(R.string.file_name), Utils.getString(R.string.create),
				new EditTextDialogWrapper.OnEventListener() {
					@Override
					public void onApply(final String enteredText) {
						// An existing name needs a second confirmation, because the upload of the
						// empty file replaces the remote one.
						if (getAdapter().containsFile(enteredText)) {
							showDialog(new AlertDialogWrapper(Utils.getString(R.string.file_exists), Utils.formatString(R.string.file_exists_replace_s, enteredText), null, Utils.getString(R.string.replace),
									Utils.getString(R.string.cancel), null, new AlertDialogWrapper.OnResultListener() {
										@Override
										public void onResult(int result) {
											if (result == -1) {
												newFile(enteredText);
											}
										}
									}));
						}
						else {
							newFile(enteredText);
						}
					}

					@Override
					public boolean onValidateInput(String enteredText) {
						return Utils.isValidFilename(enteredText);
					}

					@Override
					public boolean onTryApply(String textEntered) {
						return true;
					}
				}));
	}

	/**
	 * Creates an empty local file in this directory's cache folder and uploads it as NEW_FILE.
	 * Because that is a temporary transfer, the upload replaces any remote file of the same name
	 * without asking.
	 */
	private void newFile(String enteredText) {
		String filePath = Utils.concatPaths(getCacheDirPath(), enteredText);
		if (!Utils.createFile(filePath)) {
			showDialog(new AlertDialogWrapper(R.string.error, R.string.cannot_create_file));
		}
		else {
			uploadTempFile(filePath, TransferAction.NEW_FILE);
		}
	}

	private void onRefresh() {
		if (isBusy(true)) {
			return;
		}
		refresh();
	}

	private void onSendCommand() {
		if (isBusy(true)) {
			return;
		}
		runOnUiThread(new MainRunnable() {
			@Override
			public void run(MainActivity mainActivity) {
				// Switches to tab 4 before the command dialog opens, so the command output can be
				// followed there.
				mainActivity.setCurrentTab(4);
			}
		});
		sendCommand();
	}

	private void onDisconnect() {
		if (isBusy(true)) {
			return;
		}
		disconnectGracefully();
	}

	private void onReconnect() {
		if (isBusy(true)) {
			return;
		}
		reconnect();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the connection with the fragment; disconnect does nothing if no client exists.
		disconnect();
	}

	/**
	 * Starts a fresh connection. Scroll positions, paste items, history, cache and filter all
	 * belong to the previous server, so they are cleared first. The site is set to null so
	 * canReconnect reports false until connected() stores the new site.
	 */
	public void connect(Site site) {
		this.site = null;
		getScrollPositions().clear();
		getPasteItems().clear();
		getHistory().clear();
		getCache().clear();
		getAdapter().setFilter(null);
		connect(site, true);
	}

	public boolean canSendCommand() {
		// Dereferences client, so callers must check hasConnection first, as populateActionMenu
		// does.
		return client.canSendRawCommand();
	}

	public String shortenLocalPath(String localPath) {
		String localDir = getLocalDirectory();
		// Shortens against the local tab's directory, or returns the path unchanged if that tab
		// has none.
		return localDir != null ? Utils.shortenPath(localDir, localPath) : localPath;
	}

	@Nullable
	private String getLocalDirectory() {
		return LocalFragment.getInstance().getCurrentDirectory();
	}

	/**
	 * Builds a DirectoryNode tree for child under parent by recursion. Folders become branches
	 * listed from the cache or the server, and files become leaves. With linksAsFiles, links are
	 * leaves and are not followed. The selected item starts at nestingLevel 0, so an item 30
	 * levels below it aborts with an error. A false from monitor.onUpdate aborts with a plain
	 * TaskException, which callers treat as cancel.
	 */
	private void buildDirectoryTree(String parentDirPath, DirectoryNode parent, DirectoryItem child, boolean linksAsFiles, BrowserFragment.TreeBuilderMonitor monitor, int nestingLevel) throws TaskException {
		if (!monitor.onUpdate()) {
			throw new TaskException();
		}
		if (nestingLevel == 30) {
			throw new TaskException(R.string.nesting_level_too_deep_d, 30);
		}
		if (!child.isFile() && (!linksAsFiles || !child.isLink())) {
			String dirPath = Utils.concatPaths(parentDirPath, child.getName());
			DirectoryItem children[] = (DirectoryItem[]) getCache().get(dirPath);
			if (children == null) {
				// listDirectory also stores the listing in the cache when caching is enabled, so
				// walks that revisit a directory reuse it.
				children = listDirectory(dirPath);
				if (children == null) {
					throw new TaskException(R.string.cannot_read_remote_directory_s, dirPath);
				}
			}
			DirectoryNode branch = parent.addBranch(child);
			for (DirectoryItem item : children) {
				buildDirectoryTree(dirPath, branch, item, linksAsFiles, monitor, nestingLevel + 1);
			}
		}
		else {
			parent.addLeaf(child);
		}
	}

	/**
	 * Creates a remote directory on the Task, then relists the current directory, which is not
	 * necessarily the new one. Busy covers the whole Task, and the listener receives the outcome.
	 */
	private void createDirectory(final String dirPath, final OnCompletionListener listener) {
		new Task() {

			@Nullable
			DirectoryItem items[];

			@Override
			protected void onPreExecute() {
				setBusy(true);
			}

			@Override
			protected void onExecute() throws TaskException {
				if (!client.makeDirectory(dirPath)) {
					throw new TaskException(R.string.cannot_create_remote_directory_s, dirPath);
				}
				// Drops the parent's cached listing so the new directory shows up when that parent
				// is visited next.
				directoryAdded(dirPath);
				items = refreshExecute();
			}

			@Override
			protected void onPostExecute() {
				TaskException taskException = getTaskException();
				// Connection errors disconnect through handleClientError; the listener is still
				// told false so chained callers can clear their own busy state.
				if (taskException instanceof ClientException) {
					handleClientError();
					if (listener != null) {
						listener.onCompleted(false);
					}
				}
				else if (taskException == null) {
					refreshPostExecute(items, listener);
				}
				else {
					// For other errors the listener is called only after the user closes the
					// dialog, which keeps the chained steps waiting until then.
					showDialog(new AlertDialogWrapper(Utils.getString(R.string.error), taskException.getMessage(), null, Utils.getString(R.string.close), null, null, new AlertDialogWrapper.OnResultListener() {
						@Override
						public void onResult(int index) {
							if (listener != null) {
								listener.onCompleted(false);
							}
						}
					}));
				}
				setBusy(false);
			}
		}.execute();
	}

	/**
	 * Creates a subfolder of the current directory and then refreshes once more before reporting
	 * success. A failed creation reports false without refreshing.
	 */
	public void createSubfolder(final String subfolder, final @Nullable OnCompletionListener listener) {
		createDirectory(Utils.concatPaths(getCurrentDirectory(), subfolder), new BrowserFragment.OnCompletionListener() {
			@Override
			public void onCompleted(boolean succeeded) {
				if (succeeded) {
					refresh(listener);
				}
				else if (listener != null) {
					listener.onCompleted(false);
				}
			}
		});
	}

	/**
	 * Deletes the selected items and everything under them: the tree is built first, then removed
	 * bottom-up with a progress dialog and a one-second timer for updates.
	 */
	private void delete(final DirectoryItem items[]) {
		new Task() {

			// Items already removed. A repeat walk over the same tree skips their server calls but
			// still counts them.
			final ArrayList<DirectoryItem> processed = new ArrayList<DirectoryItem>();

			boolean canceled;
			String primaryInfo;
			long current, succeeded, total;
			DirectoryNode tree;
			ProgressDialogWrapper progressDialogWrapper;

			@Override
			protected void onPreExecute() {
				current = 0;
				primaryInfo = null;
				progressDialogWrapper = new ProgressDialogWrapper(Utils.getString(R.string.delete), Utils.getString(R.string.finding_files), null, null, new ProgressDialogWrapper.Listener() {
					@Override
					public void onCancel() {
						canceled = true;
					}
				});
				showDialog(progressDialogWrapper);
			}

			@Override
			protected void onExecute() throws TaskException {
				// The tree and total are computed only while the field is null, so later runs
				// reuse them. Links count as leaves here, so a link is removed itself and its
				// target is not walked.
				if (tree == null) {
					DirectoryNode tree = new DirectoryNode();
					for (DirectoryItem item : items) {
						buildDirectoryTree(getCurrentDirectory(), tree, item, true, new TreeBuilderMonitor() {
							@Override
							public boolean onUpdate() {
								return !canceled;
							}
						}, 0);
					}
					this.tree = tree;
					FileStats stats = FileStats.forDirectoryTree(tree);
					// current is increased for both files and directories in deleteTree, so the
					// total counts both. Example: a folder holding 2 files gives total 3.
					total = stats.getDirCount() + stats.getFileCount();
				}
				// Updates progress every second after a one-second delay, off the calling loop.
				// The finally block stops the timer even when deleteTree throws.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						updateProgress();
					}
				}, 1000, 1000);
				try {
					deleteTree(getCurrentDirectory(), tree);
					updateProgress();
				}
				finally {
					timer.cancel();
				}
			}

			@Override
			protected void onPostExecute() {
				dismissDialog(progressDialogWrapper);
				TaskException taskException = getTaskException();
				if (taskException instanceof ClientException) {
					handleClientError();
				}
				else if (canceled || taskException == null) {
					finish();
				}
				else {
					showDialog(new AlertDialogWrapper(Utils.getString(R.string.error), taskException.getMessage(), null, Utils.getString(R.string.close), null, null, new AlertDialogWrapper.OnResultListener() {
						@Override
						public void onResult(int result) {
							finish();
						}
					}));
				}
			}

			private void finish() {
				// succeeded counts the entries handled, so zero means nothing changed and no
				// refresh is needed.
				if (succeeded > 0) {
					refresh();
				}
			}

			private void updateProgress() {
				// Fraction of entries handled so far. Example: current 1 of total 3 gives about
				// 0.33.
				progressDialogWrapper.update(primaryInfo, null, (float) current / total);
			}

			// Walks the tree depth-first and handles each branch's children before the branch
			// itself, so every directory is emptied before removeDirectory is called on it. The
			// cancel flag is checked before each entry and after each subtree.
			void deleteTree(String dirPath, DirectoryNode tree) throws TaskException {
				for (DirectoryItem item : tree.getChildren()) {
					if (canceled) {
						throw new TaskException();
					}
					String itemPath = Utils.concatPaths(dirPath, item.getName());
					boolean isBranch = item instanceof DirectoryNode;
					if (isBranch) {
						deleteTree(itemPath, (DirectoryNode) item);
						if (canceled) {
							throw new TaskException();
						}
					}

					current++;
					// The message is built before the server call, so an error dialog follows the
					// entry it names.
					primaryInfo = Utils.formatString(R.string.file_d_d_s, current, total, shortenPath(itemPath));

					if (!processed.contains(item)) {
						if (isBranch) {
							if (!client.removeDirectory(itemPath)) {
								throw new TaskException(R.string.cannot_delete_s, shortenPath(itemPath));
							}
							directoryRemoved(itemPath);
						}
						else {
							log(R.string.deleting_file_s, item.getName());
							if (!client.removeFile(itemPath)) {
								throw new TaskException(R.string.cannot_delete_s, shortenPath(itemPath));
							}
							// A leaf can still be a directory when it is a link. It is removed as
							// a file, and any cached listings under its path are purged.
							if (item.isDirectory()) {
								directoryRemoved(itemPath);
							}
							else {
								fileRemoved(itemPath);
							}
						}
						processed.add(item);
					}
					succeeded++;
				}
				if (canceled) {
					throw new TaskException();
				}
			}
		}.execute();
	}

	/**
	 * Invalidates the parent listing; paths under the new directory cannot be cached yet.
	 */
	private void directoryAdded(String path) {
		removeParentFromCache(path);
	}

	/**
	 * Moves the directory to the front of the history, without duplicates, and enables the header
	 * and up button for the new location.
	 */
	private void directoryChanged(String directory) {
		getHistory().remove(directory);
		getHistory().add(0, directory);
		getDirectoryButton().setText(directory);
		getDirectoryButton().setEnabled(true);
		enableUpButton();
		refreshActionBar();
	}

	private void directoryChanging(String directory) {
		// Saves the scroll position while the old directory is still current, before
		// setCurrentDirectory replaces it.
		saveScrollPosition();
		setCurrentDirectory(directory);
	}

	private void directoryRefreshed(DirectoryItem[] items) {
		reload(items);
	}

	/**
	 * Purges cached listings and history entries for the removed path via removeCachedPaths and
	 * removeHistoryPaths.
	 */
	private void directoryRemoved(String path) {
		removeCachedPaths(path);
		removeHistoryPaths(path);
	}

	private void enableUpButton() {
		String currentDirectory = getCurrentDirectory();
		// Up is disabled at the root (a path equal to File.separator) and when no directory is
		// set.
		getUpButton().setEnabled(currentDirectory != null && !currentDirectory.equals(File.separator));
	}

	/**
	 * Sends quit on the Task and tears the connection down locally in onPostExecute, even if quit
	 * threw.
	 */
	private void disconnectGracefully() {
		new Task() {

			@Override
			protected void onPreExecute() {
				setBusy(true);
			}

			@Override
			protected void onExecute() throws TaskException {
				if (client != null) {
					client.quit();
				}
			}

			@Override
			protected void onPostExecute() {
				disconnect();
				setBusy(false);
			}
		}.execute();
	}

	public void changeDirectory(final String directory) {
		changeDirectory(directory, null);
	}

	/**
	 * A cached directory is switched to with no server call, and the listener is called before
	 * this method returns. Otherwise a Task runs the change directory command and lists the new
	 * directory.
	 */
	public void changeDirectory(final String directory, final @Nullable OnCompletionListener listener) {
		if (isCached(directory)) {
			directoryChanging(directory);
			directoryChanged(directory);
			reload();
			if (listener != null) {
				listener.onCompleted(true);
			}
			return;
		}
		new Task() {

			@Nullable
			DirectoryItem[] items;

			@Override
			protected void onPreExecute() {
				setBusy(true);
			}

			@Override
			protected void onExecute() throws TaskException {
				// A refused change is a plain TaskException and leads to the "cannot change
				// directory" dialog, not to a disconnect.
				if (!client.changeDirectory(directory)) {
					throw new TaskException();
				}
				// The current directory is switched before the listing, because refreshExecute
				// lists whatever getCurrentDirectory returns.
				directoryChanging(directory);
				items = refreshExecute();
			}

			@Override
			protected void onPostExecute() {
				TaskException taskException = getTaskException();
				if (taskException instanceof ClientException) {
					handleClientError();
					if (listener != null) {
						listener.onCompleted(false);
					}
				}
				else if (taskException == null) {
					directoryChanged(directory);
					// The caller's listener gets true whenever refreshPostExecute calls back,
					// including after a listing error dialog.
					refreshPostExecute(items, new OnCompletionListener() {
						@Override
						public void onCompleted(boolean succeeded) {
							if (listener != null) {
								listener.onCompleted(true);
							}
						}
					});
				}
				else {
					showDialog(new AlertDialogWrapper(R.string.error, String.format(Utils.getString(R.string.cannot_cwd_remote_s), directory)));
					if (listener != null) {
						listener.onCompleted(false);
					}
				}
				setBusy(false);
			}
		}.execute();
	}

	/**
	 * Saves where the user was into the site for a later reconnect, then clears the client,
	 * listing and current directory. The remote directory is read before setCurrentDirectory(null)
	 * erases it. It does nothing when not connected.
	 */
	public void disconnect() {
		if (hasConnection()) {
			client.disconnect();
			client = null;
			getAdapter().clear();
			if (site != null) {
				site.setLocalDirectory(site.getSynchronizedBrowsing() ? getLocalDirectory() : "");
				site.setRemoteDirectory(getCurrentDirectory());
			}
			setCurrentDirectory(null);
			refreshActionBar();
			disconnected();
		}
	}

	/**
	 * Puts the header and up button into the "not connected" state. It does not touch the client.
	 */
	private void disconnected() {
		getDirectoryButton().setText(Utils.getString(R.string.not_connected));
		getDirectoryButton().setEnabled(false);
		updateFilterIndicator();
		getUpButton().setEnabled(false);
	}

	public void disableSynchronizedBrowsing() {
		// Checks the connection first because site can be null before the first connect.
		if (hasConnection() && site.getSynchronizedBrowsing()) {
			site.setSynchronizedBrowsing(false);
			showSnackbar(R.string.synchronized_browsing_disabled, -1, false);
		}
	}

	/**
	 * With background transfers enabled, the selection is queued and the queue started. Otherwise
	 * it is downloaded directly into the local tab's directory, and the local list is refreshed
	 * afterwards if that tab is idle.
	 */
	private void download(final DirectoryItem items[]) {
		if (site.getTransferFilesInTheBackground()) {
			addToQueue(true);
		}
		else {
			LocalFragment localFragment = LocalFragment.getInstance();
			if (!localFragment.isBusy(true)) {
				download(localFragment.getCurrentDirectory(), items, TransferAction.REGULAR, new OnTransferCompleteListener() {
					@Override
					public void onTransferCompleted(boolean succeeded) {
						LocalFragment localFragment = LocalFragment.getInstance();
						if (!localFragment.isBusy(true)) {
							localFragment.refresh();
						}
					}
				});
			}
		}
	}

	private void addToQueue(boolean startQueue) {
		queueSelection(FileExistsAction.REPLACE, startQueue);
	}

	/**
	 * Queues a download from the current remote directory into the local tab's current directory,
	 * replacing existing files.
	 */
	private void queueSelection(FileExistsAction action, boolean startQueue) {
		QueueFragment queueFragment = QueueFragment.getInstance();
		LocalFragment localFragment = LocalFragment.getInstance();
		queueFragment.onAdd(QueueManager.Type.DOWNLOAD, site, getCurrentDirectory(), localFragment.getCurrentDirectory(), getAdapter().getSelectedItemsOrdered(), action, startQueue);
	}

	/**
	 * Downloads items into targetDirPath. A tree of the selection is built first, free space is
	 * checked, then the tree is downloaded file by file. Any action other than REGULAR is a
	 * temporary copy for viewing, editing, streaming or a new file, so conflicts are replaced
	 * without asking. The listener reports the outcome through finish.
	 */
	private void download(final String targetDirPath, final DirectoryItem items[], final TransferAction transferAction, final OnTransferCompleteListener listener) {
		final boolean tempFile = !transferAction.equals(TransferAction.REGULAR);

		new Task() {

			// A non-null value is a decision that applies to every remaining conflict; null means
			// each conflict is asked about.
			FileExistsAction fileExistsAction = tempFile ? FileExistsAction.REPLACE : null;
			CannotResumeAction cannotResumeAction;
			long bytesTransferred, bytesSinceLastUpdate, bytesSkipped, timeStarted;
			long filesTransferred;
			// Bytes to buffer before a stream is opened. It is read from settings on first use.
			Long bytesNeeded;
			Long bytesTotal;
			FileExistsAction fileExistsActionResult;
			String primaryInfo;
			boolean inputNeeded, canceled, opened;
			int current, fileCount;
			long when;
			ProgressDialogWrapper progressDialog;

			// The client calls this per chunk. The bytes feed the counters, and returning false
			// asks the client to stop after a cancel.
			final Client.ProgressMonitor progressMonitor = new Client.ProgressMonitor() {
				@Override
				public boolean onProgress(long bytes) {
					bytesTransferred += bytes;
					bytesSinceLastUpdate += bytes;
					if (bytesTotal != null) {
						// The estimate grows if more arrives than listed. Example: total 1000,
						// transferred 900, skipped 200 → total becomes 1100, so progress cannot
						// exceed 1.
						if (bytesTransferred + bytesSkipped > bytesTotal) {
							bytesTotal = bytesTransferred + bytesSkipped;
						}
						if (transferAction.equals(TransferAction.STREAM) && !opened) {
							// Maps the stream buffer setting to bytes. Example: the 5 MB setting
							// gives 5 × 1024 × 1024 = 5,242,880. An unknown setting value throws
							// AssertionError.
							if (bytesNeeded == null) {
								String streamBuffer = App.instance().getSettingsManager().getStreamBuffer();
								if (streamBuffer.equals(SettingsManager.STREAM_BUFFER_1_MB)) {
									bytesNeeded = 1L * 1024 * 1024;
								}
								else if (streamBuffer.equals(SettingsManager.STREAM_BUFFER_5_MB)) {
									bytesNeeded = 5L * 1024 * 1024;
								}
								else if (streamBuffer.equals(SettingsManager.STREAM_BUFFER_15_MB)) {
									bytesNeeded = 15L * 1024 * 1024;
								}
								else if (streamBuffer.equals(SettingsManager.STREAM_BUFFER_50_MB)) {
									bytesNeeded = 50L * 1024 * 1024;
								}
								else {
									throw new AssertionError();
								}
							}
							// Open the stream as soon as enough data has been buffered
							if (bytesTransferred >= bytesNeeded) {
								// The flag makes the listener fire once during the transfer;
								// finish then skips the second, successful call for a stream that
								// is already open.
								opened = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										listener.onTransferCompleted(true);
									}
								});
							}
						}
					}
					return !canceled;
				}
			};

			@Override
			protected void onPreExecute() {
				// The wake lock is taken here and released at the start of onPostExecute, so every
				// exit of the Task releases it.
				acquireWakeLock();
				progressDialog = new ProgressDialogWrapper(Utils.getString(R.string.downloading), Utils.getString(R.string.finding_files), "", null, new ProgressDialogWrapper.Listener() {
					@Override
					public void onCancel() {
						canceled = true;
					}
				});
				showDialog(progressDialog);
			}

			@Override
			protected void onExecute() throws TaskException {
				// Links are followed here (linksAsFiles false), so their targets are downloaded as
				// content.
				DirectoryNode tree = new DirectoryNode();
				for (DirectoryItem item : items) {
					buildDirectoryTree(getCurrentDirectory(), tree, item, false, new TreeBuilderMonitor() {
						@Override
						public boolean onUpdate() {
							return !canceled;
						}
					}, 0);
				}
				if (canceled) {
					throw new TaskException();
				}
				FileStats stats = FileStats.forDirectoryTree(tree);
				// Total bytes and file count of the whole selection, as FileStats gives them; a
				// null size means unknown and disables the space check and the percentage.
				bytesTotal = stats.getSize();
				fileCount = stats.getFileCount();
				updateProgress();

				if (bytesTotal != null) {
					checkSpace();
				}
				if (canceled) {
					throw new TaskException();
				}
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						updateProgress();
					}
				}, 1000, 1000);
				try {
					timeStarted = System.currentTimeMillis();
					LocalFragment localFragment = LocalFragment.getInstance();
					// The local tab's unfiltered items are the known contents of the target, so
					// conflict checks also see files that its filter hides. This assumes
					// targetDirPath is the local tab's directory.
					downloadTree(getCurrentDirectory(), targetDirPath, tree, localFragment.getAdapter().getUnfilteredItems());
					updateProgress();
				}
				finally {
					timer.cancel();
				}
			}

			@Override
			protected void onPostExecute() {
				releaseWakeLock();

				dismissDialog(progressDialog);
				TaskException taskException = getTaskException();
				// After a lost connection, partly written local files may be stale in the local
				// cache, so the local tree is dropped from the cache and relisted before the
				// disconnect handling runs.
				if (taskException instanceof ClientException) {
					LocalFragment localFragment = LocalFragment.getInstance();
					localFragment.removeCurrentTreeFromCache();
					localFragment.refresh(new OnCompletionListener() {
						@Override
						public void onCompleted(boolean succeeded) {
							handleClientError();
							finish(false);
						}
					});
				}
				else if (canceled) {
					hideNotification();
					log(R.string.transfer_aborted);
					finish(false);
				}
				else if (taskException != null) {
					showNotification(R.string.download_failed);
					showDialog(new AlertDialogWrapper(Utils.getString(R.string.error), taskException.getMessage(), null, Utils.getString(R.string.close), null, null, new AlertDialogWrapper.OnResultListener() {
						@Override
						public void onResult(int result) {
							finish(false);
						}
					}));
				}
				else {
					// Temporary downloads end in an app being opened, so they close the
					// notification instead of reporting completion.
					if (transferAction.equals(TransferAction.EDIT) || transferAction.equals(TransferAction.VIEW) || transferAction.equals(TransferAction.STREAM)) {
						hideNotification();
					}
					else {
						showNotification(R.string.download_finished);
					}
					logTransferStats(System.currentTimeMillis() - timeStarted, bytesTransferred, filesTransferred);
					finish(true);
				}
			}

			private void finish(boolean succeeded) {
				// Calls the listener unless a stream has already been opened and the download then
				// succeeded. Failures are always reported, so the caller can delete the partial
				// file.
				if (!succeeded || !transferAction.equals(TransferAction.STREAM) || !opened) {
					listener.onTransferCompleted(succeeded);
				}
			}

			// Runs from the timer thread and from onExecute. It resets bytesSinceLastUpdate so
			// Utils.formatTransferInfo sees only the bytes since the previous call. While a prompt
			// is waiting, the notification is left alone.
			void updateProgress() {
				Float progress = getProgress();
				String secondaryInfo = Utils.formatTransferInfo(timeStarted, bytesTotal, bytesTransferred, bytesSkipped, bytesSinceLastUpdate);
				bytesSinceLastUpdate = 0;
				progressDialog.update(primaryInfo, secondaryInfo, progress);
				if (!inputNeeded) {
					// The notification time is fixed at the first update and reused after that.
					if (when == 0) {
						when = System.currentTimeMillis();
					}
					if (progress != null) {
						showNotification(Utils.getString(R.string.downloading), secondaryInfo, progress, when);
					}
					else {
						showNotification(Utils.getString(R.string.downloading), "", -1f, when);
					}
				}
			}

			@Nullable
			Float getProgress() {
				// Counts skipped bytes as done. Example: 2000 skipped and 3000 transferred of
				// 10000 gives 0.5. With no total, or a total of zero, it returns null, which means
				// indeterminate.
				return bytesTotal != null && bytesTotal > 0 ? (float) (bytesTransferred + bytesSkipped) / bytesTotal : null;
			}

			void checkSpace() throws TaskException {
				long bytesRequired = bytesTotal;
				long bytesAvailable = new File(targetDirPath).getUsableSpace();
				// Requires 100 KiB beyond the download size. Example: 10,485,760 bytes needed →
				// prompt if fewer than 10,588,160 bytes are usable.
				if (bytesAvailable < bytesRequired + 100 * 1024) {
					final CountDownLatch latch = new CountDownLatch(1);
					// If the fragment is destroyed while the dialog waits, this marks the Task
					// canceled and releases the latch, so onExecute does not block forever.
					setDestroyAction(new Runnable() {
						@Override
						public void run() {
							canceled = true;
							latch.countDown();
						}
					});
					try {
						showInputNeededNotification();
						showDialog(new AlertDialogWrapper(Utils.getString(R.string.not_enough_space), Utils.formatString(R.string.not_enough_space_s_s, Utils.formatSize(bytesRequired),
								Utils.formatSize(bytesAvailable)), null, Utils.getString(R.string.continue_), Utils.getString(R.string.cancel), null, new AlertDialogWrapper.OnResultListener() {
							@Override
							public void onResult(int result) {
								// Only -1, the Continue choice, lets the download proceed; any
								// other result cancels it.
								if (result != -1) {
									canceled = true;
								}
								latch.countDown();
							}
						}));
						try {
							latch.await();
						}
						catch (InterruptedException ex) {
							throw new TaskException();
						}
					}
					finally {
						// Cleared on every exit, so a later destroy does not touch this finished
						// prompt's latch.
						setDestroyAction(null);
					}
				}
			}

			// Downloads each child of tree into targetDirPath by recursion. targetItems lists what
			// already exists there and is null when the directory was just created, which turns
			// off conflict checks for the whole subtree.
			private void downloadTree(String srcDirPath, String targetDirPath, DirectoryNode tree, DirectoryItem targetItems[]) throws TaskException {
				if (canceled) {
					throw new TaskException();
				}
				for (DirectoryItem item : tree.getChildren()) {
					String srcFilePath = Utils.concatPaths(srcDirPath, item.getName());
					String targetFilePath = Utils.concatPaths(targetDirPath, item.getName());
					// Rejects a remote name that would resolve outside targetDirPath, such as one
					// containing path steps upward, before anything is written.
					if (!isInsideDirectory(targetDirPath, targetFilePath)) {
						log(R.string.cannot_open_target_file_log_s, targetFilePath);
						throw new TaskException(R.string.cannot_open_target_file_s, shortenLocalPath(targetFilePath));
					}
					if (item.isDirectory()) {
						DirectoryItem subTargetItems[];
						try {
							// If creation succeeds the directory is new and empty. If it throws,
							// the directory is assumed to exist, and its contents are read from
							// the local cache or listed to find conflicts.
							Utils.makeDirectory(targetFilePath, true);
							LocalFragment.getInstance().directoryAdded(targetFilePath);
							subTargetItems = null;
						}
						catch (IOException ex) {
							// The local directory may already exist
							LocalFragment localFragment = LocalFragment.getInstance();
							subTargetItems = (DirectoryItem[]) localFragment.getCache().get(targetFilePath);
							if (subTargetItems == null) {
								subTargetItems = localFragment.listDirectory(targetFilePath);
								if (subTargetItems == null) {
									log(R.string.cannot_create_local_directory_log_s, targetFilePath);
									throw new TaskException(R.string.cannot_create_local_directory_s, shortenLocalPath(targetFilePath));
								}
							}
						}
						downloadTree(srcFilePath, targetFilePath, (DirectoryNode) item, subTargetItems);
						// The directory's time is set after its contents are written, since adding
						// entries updates a directory's modification time.
						if (site.getPreserveFileModificationTime() && item.getLastModified() != null) {
							Utils.setModificationTime(targetFilePath, item.getLastModified());
						}
					}
					else {
						// Only files advance current, matching fileCount, which excludes
						// directories.
						current++;
						primaryInfo = Utils.formatString(R.string.file_d_d_s, current, fileCount, shortenPath(srcFilePath));
						DirectoryItem targetItem;
						if (targetItems == null) {
							targetItem = null;
						}
						else {
							targetItem = DirectoryItem.find(targetItems, item.getName());
						}
						downloadFile(srcFilePath, item, targetFilePath, targetItem, progressMonitor);
					}
					if (canceled) {
						throw new TaskException();
					}
				}
			}

			// Downloads one file, first resolving a conflict with targetItem if there is one. The
			// resolution can skip the file, replace it, or resume from the local size. Skipped
			// sizes go into bytesSkipped, so progress still reaches the full total.
			void downloadFile(String srcFilePath, DirectoryItem srcItem, String targetFilePath, DirectoryItem targetItem, Client.ProgressMonitor progressMonitor) throws TaskException {
				long newOffset = 0;

				if (targetItem != null) {
					getFileExistsAction(srcFilePath, srcItem, targetItem);
					if (canceled) {
						throw new TaskException();
					}
					switch (fileExistsActionResult) {
					case SKIP:
						if (srcItem.getSize() != null) {
							bytesSkipped += srcItem.getSize();
						}
						// The per-file result is cleared on each skip path so it does not carry
						// over to the next conflict.
						fileExistsActionResult = null;
						log(R.string.skipping_file_s, targetFilePath);
						return;
					case REPLACE:
						log(R.string.replacing_file_s, targetFilePath);
						break;
					case RESUME_IF_SMALLER:
						// Resumes only when both sizes are known and the remote file is larger.
						// Example: remote 5000, local 3000 → offset 3000, append mode, and 3000
						// bytes counted as skipped. An equal or larger local file is skipped.
						if (srcItem.getSize() != null && targetItem.getSize() != null && srcItem.getSize() > targetItem.getSize()) {
							if (client.canResume(srcFilePath)) {
								newOffset = targetItem.getSize();
								log(R.string.resuming_file_s, targetFilePath);
							}
							else {
								// The server cannot resume this file, so the user chooses between
								// a full replace and a skip.
								getCannotResumeAction(shortenLocalPath(targetFilePath));
								if (canceled) {
									throw new TaskException();
								}
								if (cannotResumeAction.equals(CannotResumeAction.REPLACE)) {
									log(R.string.replacing_file_s, targetFilePath);
								}
								else { // cannotResumeAction.equals(CannotResumeAction.SKIP)
									bytesSkipped += srcItem.getSize();
									fileExistsActionResult = null;
									log(R.string.skipping_file_s, targetFilePath);
									return;
								}
							}
						}
						else {
							if (srcItem.getSize() != null) {
								bytesSkipped += srcItem.getSize();
							}
							fileExistsActionResult = null;
							log(R.string.skipping_file_s, targetFilePath);
							return;
						}
						break;
					case REPLACE_IF_OLDER:
						// Replaces only when both times are known and the remote one is newer;
						// otherwise the file is skipped.
						if (srcItem.getLastModified() != null && targetItem.getLastModified() != null && srcItem.getLastModified() > targetItem.getLastModified()) {
							log(R.string.replacing_file_s, targetFilePath);
						}
						else {
							if (srcItem.getSize() != null) {
								bytesSkipped += srcItem.getSize();
							}
							fileExistsActionResult = null;
							log(R.string.skipping_file_s, targetFilePath);
							return;
						}
						break;
					}
				}
				else {
					log(R.string.downloading_file_s, targetFilePath);
				}
				OutputStream targetStream;
				try {
					if (newOffset > 0) {
						// Append mode keeps the existing prefix that the resume offset points
						// past.
						targetStream = new FileOutputStream(targetFilePath, true);
						bytesSkipped += newOffset;
					}
					else {
						targetStream = new FileOutputStream(targetFilePath, false);
					}
				}
				catch (FileNotFoundException ex) {
					log(R.string.cannot_open_target_file_log_s, targetFilePath);
					throw new TaskException(R.string.cannot_open_target_file_s, shortenLocalPath(targetFilePath));
				}
				LocalFragment localFragment = LocalFragment.getInstance();
				// The file is registered with the local tab before the transfer starts, and again
				// with true after a successful non-temporary download.
				localFragment.fileAdded(targetFilePath, false);

				try {
					filesTransferred++;
					boolean result = client.downloadFile(srcFilePath, targetStream, newOffset, progressMonitor);
					if (result && !tempFile) {
						localFragment.fileAdded(targetFilePath, true);
					}
					if (!result) {
						throw new TaskException(R.string.cannot_download_file_s, shortenPath(srcFilePath));
					}
					if (site.getPreserveFileModificationTime() && srcItem.getLastModified() != null) {
						Utils.setModificationTime(targetFilePath, srcItem.getLastModified());
					}
				} finally {
					try {
						// Closed on every path. A close failure raises its own TaskException.
						targetStream.close();
					} catch (IOException ex) {
						throw new TaskException(R.string.cannot_close_target_file_s, Utils.shortenPath(targetDirPath, targetFilePath));
					}
				}
			}

			// Sets fileExistsActionResult for one conflict. A stored decision or the "always
			// replace" setting answers without a prompt. Otherwise a dialog is shown and this
			// thread waits on the latch. The *_ALL answers also store the decision for the rest of
			// the transfer. inputNeeded suppresses progress notifications while the prompt is
			// open.
			void getFileExistsAction(String srcFilePath, DirectoryItem srcItem, DirectoryItem targetItem) throws TaskException {
				if (fileExistsAction != null) {
					fileExistsActionResult = fileExistsAction;
				}
				else {
					if (App.instance().getSettingsManager().getAlwaysReplaceExistingFiles()) {
						fileExistsAction = fileExistsActionResult = FileExistsAction.REPLACE;
					}
					else {
						final CountDownLatch latch = new CountDownLatch(1);
						inputNeeded = true;
						setDestroyAction(new Runnable() {
							@Override
							public void run() {
								canceled = true;
								latch.countDown();
							}
						});
						try {
							showInputNeededNotification();
							showDialog(new FileExistsDialogWrapper(shortenPath(srcFilePath), srcItem, targetItem, true, new FileExistsDialogWrapper.OnResultListener() {
								@Override
								public void onResult(FileExistsDialogWrapper.Result result) {
									inputNeeded = false;
									switch (result) {
									case RESUME:
										fileExistsActionResult = FileExistsAction.RESUME_IF_SMALLER;
										break;
									case RESUME_ALL:
										fileExistsActionResult = FileExistsAction.RESUME_IF_SMALLER;
										fileExistsAction = fileExistsActionResult;
										break;
									case REPLACE:
										fileExistsActionResult = FileExistsAction.REPLACE;
										break;
									case REPLACE_ALL:
										fileExistsActionResult = FileExistsAction.REPLACE;
										fileExistsAction = fileExistsActionResult;
										break;
									case REPLACE_IF_OLDER:
										fileExistsActionResult = FileExistsAction.REPLACE_IF_OLDER;
										break;
									case REPLACE_IF_OLDER_ALL:
										fileExistsActionResult = FileExistsAction.REPLACE_IF_OLDER;
										fileExistsAction = fileExistsActionResult;
										break;
									case SKIP:
										fileExistsActionResult = FileExistsAction.SKIP;
										break;
									case SKIP_ALL:
										fileExistsActionResult = FileExistsAction.SKIP;
										fileExistsAction = fileExistsActionResult;
										break;
									case CANCEL:
										canceled = true;
										break;
									}
									latch.countDown();
								}
							}));
							try {
								latch.await();
							}
							catch (InterruptedException ex) {
								throw new TaskException();
							}
						}
						finally {
							setDestroyAction(null);
						}
					}
				}
			}

			// Asks whether to replace or skip a file that cannot be resumed. -1 means replace, -2
			// means skip, and any other result cancels the whole transfer.
			void getCannotResumeAction(String targetFilePath) throws TaskException {
				final CountDownLatch latch = new CountDownLatch(1);
				inputNeeded = true;
				setDestroyAction(new Runnable() {
					@Override
					public void run() {
						canceled = true;
						latch.countDown();
					}
				});
				try {
					showInputNeededNotification();
					showDialog(new AlertDialogWrapper(Utils.getString(R.string.cannot_resume), Utils.formatString(R.string.cannot_resume_prompt_s, targetFilePath), null, Utils.getString(R.string.replace),
							Utils.getString(R.string.skip), null, new AlertDialogWrapper.OnResultListener() {
						@Override
						public void onResult(int result) {
							inputNeeded = false;
							if (result == -1) {
								cannotResumeAction = CannotResumeAction.REPLACE;
							}
							else if (result == -2) {
								cannotResumeAction = CannotResumeAction.SKIP;
							}
							else {
								canceled = true;
							}
							latch.countDown();
						}
					}));
					try {
						latch.await();
					}
					catch (InterruptedException ex) {
						throw new TaskException();
					}
				}
				finally {
					setDestroyAction(null);
				}
			}
		}.execute();
	}

	public boolean hasConnection() {
		return client != null;
	}

	/**
	 * site is read only after the connection check, so this is false instead of failing before the
	 * first connect.
	 */
	public boolean synchronizedBrowsingMode() {
		return hasConnection() && site.getSynchronizedBrowsing();
	}

	/**
	 * True when some installed activity resolves an intent for this action and the content type
	 * derived from the file name.
	 */
	private boolean canOpenFile(String fileName, String action) {
		String contentType = App.instance().getFileTypeManager().getContentTypeForFilename(fileName);
		Intent intent = new Intent().setAction(action).setDataAndType(Uri.fromFile(new File(fileName)), contentType);
		// 65536 = PackageManager.MATCH_DEFAULT_ONLY
		return App.instance().getPackageManager().resolveActivity(intent, 65536) != null;
	}

	/**
	 * Opens a remote file in an editor through a local copy in the cache folder. On a failed
	 * download the partial copy is deleted, so it is not offered for reuse later.
	 */
	private void editFile(final DirectoryItem item) {
		if (!canOpenFile(item.getName(), Intent.ACTION_EDIT)) {
			showOpenErrorForAction(Intent.ACTION_EDIT, item.getName());
		}
		else {
			openAction(item.getName(), new OnOpenActionListener() {
				@Override
				public void onReuse(String filePath) {
					editFile2(filePath);
				}
				@Override
				public void onRedownload(String targetDirPath, final String targetItemPath) {
					download(targetDirPath, new DirectoryItem[] {item}, TransferAction.EDIT, new OnTransferCompleteListener() {
						@Override
						public void onTransferCompleted(boolean succeeded) {
							if (succeeded) {
								editFile2(targetItemPath);
							}
							else {
								new File(targetItemPath).delete();
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Reports the end of a download; for STREAM it can fire early, once enough data is buffered.
	 */
	private interface OnTransferCompleteListener {
		void onTransferCompleted(boolean succeeded);
	}

	/**
	 * Lets openAction hand back either a cached copy to reuse or the directory and path to
	 * download into.
	 */
	private interface OnOpenActionListener {
		void onReuse(String filePath);
		void onRedownload(String dirPath, String itemPath);
	}

	/**
	 * Records the path and modification time only once the editor has opened, so onResume can
	 * later tell whether the copy changed. If the file cannot be listed, nothing is opened.
	 */
	private void editFile2(final String targetItemPath) {
		final DirectoryItem item = Utils.listFile(targetItemPath);
		if (item == null) {
			return;
		}
		editFile(targetItemPath, new OnOpenListener() {
			@Override
			public void onOpened() {
				editFilePath = targetItemPath;
				editFileLastModified = item.getLastModified();
			}
		});
	}

	@Override
	protected void viewFile(final DirectoryItem item) {
		if (!canOpenFile(item.getName(), Intent.ACTION_VIEW)) {
			showOpenErrorForAction(Intent.ACTION_VIEW, item.getName());
		}
		else {
			openAction(item.getName(), new OnOpenActionListener() {
				@Override
				public void onReuse(String filePath) {
					viewFile(filePath);
				}
				@Override
				public void onRedownload(String dirPath, final String filePath) {
					download(dirPath, new DirectoryItem[] {item}, TransferAction.VIEW, new OnTransferCompleteListener() {
						@Override
						public void onTransferCompleted(boolean succeeded) {
							if (succeeded) {
								viewFile(filePath);
							}
							else {
								new File(filePath).delete();
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Like viewFile, but with STREAM the viewer opens once the buffer threshold is reached while
	 * the download goes on.
	 */
	private void streamFile(final DirectoryItem item) {
		if (!canOpenFile(item.getName(), Intent.ACTION_VIEW)) {
			showOpenErrorForAction(Intent.ACTION_VIEW, item.getName());
		}
		else {
			openAction(item.getName(), new OnOpenActionListener() {
				@Override
				public void onReuse(String filePath) {
					viewFile(filePath);
				}
				@Override
				public void onRedownload(String dirPath, final String filePath) {
					download(dirPath, new DirectoryItem[] {item}, TransferAction.STREAM, new OnTransferCompleteListener() {
						@Override
						public void onTransferCompleted(boolean succeeded) {
							if (succeeded) {
								viewFile(filePath);
							}
							else {
								new File(filePath).delete();
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Offers the cached copy when one exists inside this directory's cache folder. -1 downloads
	 * again, -2 reuses the copy, and any other result does nothing. Without a cached copy it goes
	 * straight to the download.
	 */
	private void openAction(String targetFileName, final OnOpenActionListener listener) {
		final String targetDirPath = getCacheDirPath();
		final String targetItemPath = Utils.concatPaths(targetDirPath, targetFileName);
		if (isInsideDirectory(targetDirPath, targetItemPath) && new File(targetItemPath).exists()) {
			showDialog(new AlertDialogWrapper(null, Utils.formatString(R.string.prompt_cached_file_s, targetFileName), null, Utils.getString(R.string.redownload), Utils.getString(R.string.reuse), null, new AlertDialogWrapper.OnResultListener() {
				@Override
				public void onResult(int result) {
					if (result == -1) {
						listener.onRedownload(targetDirPath, targetItemPath);
					}
					else if (result == -2) {
						listener.onReuse(targetItemPath);
					}
				}
			}));
		} else {
			listener.onRedownload(targetDirPath, targetItemPath);
		}
	}

	/**
	 * Compares canonical paths, so upward steps and links are resolved first. The separator is
	 * appended so that /cache/ab does not contain /cache/abc/x, and the length check keeps the
	 * directory itself from counting as inside. A path that cannot be resolved counts as outside.
	 */
	private static boolean isInsideDirectory(String dirPath, String path) {
		try {
			String base = new File(dirPath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return target.startsWith(base) && target.length() > base.length();
		}
		catch (IOException ex) {
			return false;
		}
	}

	private String getCacheDirPath() {
		// Protocol id, host, port, user and current directory, separated by tabs, so each remote
		// directory of each account gets its own local cache folder.
		String s = site.getProtocol().getId() + "\t" + site.getHost() + "\t" + site.getPort() + "\t" + site.getUser() + "\t" + getCurrentDirectory();
		String fingerprint = Crypto.getFingerprint(s.getBytes(), "SHA-1", "");
		if (fingerprint == null) {
			throw new AssertionError();
		}
		// The fingerprint is lowercased with a fixed locale, so the folder name does not depend on
		// the device language.
		String cacheDirPath = Utils.concatPaths(Utils.getCacheDirPath(), fingerprint.toLowerCase(Locale.US));
		new File(cacheDirPath).mkdirs();
		return cacheDirPath;
	}

	/**
	 * Uploads local items from sourceDirPath into the current remote directory, in the same way
	 * download works in the other direction. The tree is built by LocalFragment, and the remote
	 * unfiltered listing is the set of existing targets. Temporary actions replace conflicts
	 * without asking.
	 */
	public void upload(final String sourceDirPath, final DirectoryItem items[], final TransferAction transferAction) {
		final boolean tempFile = !transferAction.equals(TransferAction.REGULAR);
		new Task() {

			FileExistsAction fileExistsAction = tempFile ? FileExistsAction.REPLACE : null;
			CannotResumeAction cannotResumeAction;
			FileExistsAction fileExistsActionResult;
			long bytesTransferred, bytesSinceLastUpdate, bytesSkipped, timeStarted;
			Long bytesTotal;
			long filesTransferred;
			String primaryInfo;
			boolean canceled, inputNeeded;
			int current, fileCount;
			long when;
			ProgressDialogWrapper progressDialogWrapper;
			Timer timer;

			final Client.ProgressMonitor progressMonitor = new Client.ProgressMonitor() {
				@Override
				public boolean onProgress(long bytes) {
					bytesTransferred += bytes;
					bytesSinceLastUpdate += bytes;
					// Raises the estimate when more is sent than was listed, so progress stays at
					// or below 1.
					if (bytesTotal != null && bytesTransferred + bytesSkipped > bytesTotal) {
						bytesTotal = bytesTransferred + bytesSkipped;
					}
					return !canceled;
				}
			};

			@Override
			protected void onPreExecute() {
				acquireWakeLock();
				progressDialogWrapper = new ProgressDialogWrapper(Utils.getString(R.string.uploading), Utils.getString(R.string.finding_files), "", null, new ProgressDialogWrapper.Listener() {
					@Override
					public void onCancel() {
						canceled = true;
					}
				});
				showDialog(progressDialogWrapper);
			}

			@Override
			protected void onExecute() throws TaskException {
				LocalFragment localFragment = LocalFragment.getInstance();
				DirectoryNode tree = new DirectoryNode();
				for (DirectoryItem item : items) {
					localFragment.buildDirectoryTree(sourceDirPath, tree, item, false, new BrowserFragment.TreeBuilderMonitor() {
						@Override
						public boolean onUpdate() {
							return !canceled;
						}
					}, 0);
				}
				if (canceled) {
					throw new TaskException();
				}

				FileStats stats = FileStats.forDirectoryTree(tree);
				bytesTotal = stats.getSize();
				fileCount = stats.getFileCount();
				updateProgress();

				// A field here, unlike download, but used the same way: it is started after the
				// tree is built and stopped in finally.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						updateProgress();
					}
				}, 1000, 1000);

				try {
					timeStarted = System.currentTimeMillis();
					uploadTree(sourceDirPath, getCurrentDirectory(), tree, getAdapter().getUnfilteredItems());
					updateProgress();
				}
				finally {
					timer.cancel();
				}
			}

			@Override
			protected void onPostExecute() {
				releaseWakeLock();
				dismissDialog(progressDialogWrapper);
				TaskException taskException = getTaskException();
				if (taskException instanceof ClientException) {
					handleClientError();
					finish();
				}
				else if (canceled) {
					hideNotification();
					log(R.string.transfer_aborted);
					finish();
				}
				else if (taskException != null) {
					showNotification(R.string.upload_failed);
					showDialog(new AlertDialogWrapper(Utils.getString(R.string.error), taskException.getMessage(), null, Utils.getString(R.string.close), null, null, new AlertDialogWrapper.OnResultListener() {
						@Override
						public void onResult(int result) {
							finish();
						}
					}));
				}
				else {
					showNotification(R.string.upload_finished);
					logTransferStats(System.currentTimeMillis() - timeStarted, bytesTransferred, filesTransferred);
					finish();
				}
			}

			// Every outcome drops the current directory's cached listing and relists it, since
			// even a failed upload may have created files.
			void finish() {
				removeCachedPaths(getCurrentDirectory());
				refresh();
			}

			void updateProgress() {
				Float progress = getProgress();
				String secondaryInfo = Utils.formatTransferInfo(timeStarted, bytesTotal, bytesTransferred, bytesSkipped, bytesSinceLastUpdate);
				bytesSinceLastUpdate = 0;
				progressDialogWrapper.update(primaryInfo, secondaryInfo, progress);
				if (!inputNeeded) {
					if (when == 0) {
						when = System.currentTimeMillis();
					}
					if (progress != null) {
						showNotification(Utils.getString(R.string.uploading), secondaryInfo, progress, when);
					}
					else {
						showNotification(Utils.getString(R.string.uploading), "", -1f, when);
					}
				}
			}

			@Nullable
			Float getProgress() {
				return bytesTotal != null && bytesTotal > 0 ? (float) (bytesTransferred + bytesSkipped) / bytesTotal : null;
			}

			// Uploads each child of tree into targetDirPath by recursion. A cached remote listing
			// means the directory is known to exist, so no creation is tried. Otherwise a failed
			// creation is followed by a listing, to tell an existing directory from a real error.
			// targetItems is null for a new directory, so its subtree has no conflict checks.
			private void uploadTree(String srcDirPath, String targetDirPath, DirectoryNode tree, DirectoryItem targetItems[]) throws TaskException {
				if (canceled) {
					throw new TaskException();
				}
				for (DirectoryItem item : tree.getChildren()) {
					String srcFilePath = Utils.concatPaths(srcDirPath, item.getName());
					String targetFilePath = Utils.concatPaths(targetDirPath, item.getName());
					if (item.isDirectory()) {
						DirectoryItem subTargetItems[] = (DirectoryItem[]) getCache().get(targetFilePath);
						if (subTargetItems == null) {
							if (client.makeDirectory(targetFilePath)) {
								directoryAdded(targetFilePath);
							}
							else { // Remote directory may already exist
								subTargetItems = listDirectory(targetFilePath);
								if (subTargetItems == null) {
									throw new TaskException(R.string.cannot_create_remote_directory_s, shortenPath(targetFilePath));
								}
							}
						}
						uploadTree(srcFilePath, targetFilePath, (DirectoryNode) item, subTargetItems);
						// Directory times are set only after the contents are uploaded, and only
						// when the site asks for it and the client supports it.
						if (site.getPreserveFileModificationTime() && client.canSetModificationTime() && item.getLastModified() != null) {
							client.setDirectoryModificationTime(targetFilePath, item.getLastModified());
						}
					}
					else {
						current++;
						primaryInfo = Utils.formatString(R.string.file_d_d_s, current, fileCount, shortenPath(targetFilePath));
						DirectoryItem targetItem;
						if (targetItems == null) {
							targetItem = null;
						}
						else {
							targetItem = DirectoryItem.find(targetItems, item.getName());
						}
						uploadFile(srcFilePath, item, targetFilePath, targetItem, progressMonitor);
					}
					if (canceled) {
						throw new TaskException();
					}
				}
			}

			void uploadFile(String srcFilePath, DirectoryItem srcItem, String targetFilePath, DirectoryItem targetItem, Client.ProgressMonitor progressMonitor) throws TaskException {
				long newOffset = 0;

				if (targetItem != null) {
					getFileExistsAction(srcItem, targetFilePath, targetItem);
					if (canceled) {
						throw new TaskException();
					}
					switch (fileExistsActionResult) {
					case SKIP:
						if (srcItem.getSize() != null) {
							bytesSkipped += srcItem.getSize();
						}
						fileExistsActionResult = null;
						log(R.string.skipping_file_s, targetFilePath);
						return;
					case REPLACE:
						log(R.string.replacing_file_s, targetFilePath);
						break;
					case RESUME_IF_SMALLER:
						if (srcItem.getSize() != null && targetItem.getSize() != null && srcItem.getSize() > targetItem.getSize()) {
							// Resume support is checked for the remote target, which is the file
							// being appended to, where download checks the remote source.
							if (client.canResume(targetFilePath)) {
								newOffset = targetItem.getSize();
								log(R.string.resuming_file_s, targetFilePath);
							}
							else {
								getCannotResumeAction(shortenPath(targetFilePath));
								if (canceled) {
									throw new TaskException();
								}
								if (cannotResumeAction.equals(CannotResumeAction.REPLACE)) {
									log(R.string.replacing_file_s, targetFilePath);
								}
								else { // cannotResumeAction.equals(CannotResumeAction.SKIP)
									bytesSkipped += srcItem.getSize();
									fileExistsActionResult = null;
									log(R.string.skipping_file_s, targetFilePath);
									return;
								}
							}
						}
						else {
							if (srcItem.getSize() != null) {
								bytesSkipped += srcItem.getSize();
							}
							fileExistsActionResult = null;
							log(R.string.skipping_file_s, targetFilePath);
							return;
						}
						break;
					case REPLACE_IF_OLDER:
						if (srcItem.getLastModified() != null && targetItem.getLastModified() != null && srcItem.getLastModified() > targetItem.getLastModified()) {
							log(R.string.replacing_file_s, targetFilePath);
						}
						else {
							if (srcItem.getSize() != null) {
								bytesSkipped += srcItem.getSize();
							}
							fileExistsActionResult = null;
							log(R.string.skipping_file_s, targetFilePath);
							return;
						}
						break;
					}
				}
				else {
					log(R.string.uploading_file_s, targetFilePath);
				}
				InputStream sourceStream;
				// Set when reading the source fails, so a later close failure does not replace
				// that read error.
				boolean hasRead = false;
				try {
					sourceStream = new FileInputStream(srcFilePath);
				}
				catch (FileNotFoundException ex) {
					throw new TaskException(R.string.cannot_open_source_file_s, Utils.shortenPath(sourceDirPath, srcFilePath));
				}
				try {
					if (newOffset > 0) {
						try {
							// skip can move fewer bytes than asked, so the offset sent to the
							// client becomes the number actually skipped, which keeps the stream
							// position and the remote offset equal.
							newOffset = sourceStream.skip(newOffset);
							bytesSkipped += newOffset;
						}
						catch (IOException ex) {
							log(R.string.io_error);
							hasRead = true;
							throw new TaskException(R.string.cannot_read_from_source_file_s, Utils.shortenPath(sourceDirPath, srcFilePath));
						}
					}
					// Drops the cached listing of the remote parent before the transfer, so a
					// partial file also shows after a refresh.
					fileAdded(targetFilePath);
					filesTransferred++;
					boolean result = client.uploadFile(sourceStream, targetFilePath, newOffset, srcItem.getSize(), srcItem.getLastModified(), progressMonitor);
					if (!result) {
						throw new TaskException(R.string.cannot_upload_file_s, Utils.shortenPath(sourceDirPath, srcFilePath));
					}
					if (site.getPreserveFileModificationTime() && client.canSetModificationTime() && srcItem.getLastModified() != null) {
						client.setFileModificationTime(targetFilePath, srcItem.getLastModified());
					}
				} finally {
					try {
						sourceStream.close();
					} catch (IOException ex) {
						if (!hasRead) {
							throw new TaskException(R.string.cannot_close_source_file_s, Utils.shortenPath(sourceDirPath, srcFilePath));
						}
					}
				}
			}

			// Same decision logic as the download version; only the dialog shows the remote target
			// path.
			void getFileExistsAction(DirectoryItem srcItem, String targetFilePath, DirectoryItem targetItem) throws TaskException {
				if (fileExistsAction != null) {
					fileExistsActionResult = fileExistsAction;
				}
				else {
					if (App.instance().getSettingsManager().getAlwaysReplaceExistingFiles()) {
						fileExistsAction = fileExistsActionResult = FileExistsAction.REPLACE;
					}
					else {
						final CountDownLatch latch = new CountDownLatch(1);
						inputNeeded = true;
						setDestroyAction(new Runnable() {
							@Override
							public void run() {
								canceled = true;
								latch.countDown();
							}
						});
						try {
							showInputNeededNotification();
							showDialog(new FileExistsDialogWrapper(shortenPath(targetFilePath), srcItem, targetItem, true, new FileExistsDialogWrapper.OnResultListener() {
								@Override
								public void onResult(FileExistsDialogWrapper.Result result) {
									inputNeeded = false;
									switch (result) {
									case RESUME:
										fileExistsActionResult = FileExistsAction.RESUME_IF_SMALLER;
										break;
									case RESUME_ALL:
										fileExistsActionResult = FileExistsAction.RESUME_IF_SMALLER;
										fileExistsAction = fileExistsActionResult;
										break;
									case REPLACE:
										fileExistsActionResult = FileExistsAction.REPLACE;
										break;
									case REPLACE_ALL:
										fileExistsActionResult = FileExistsAction.REPLACE;
										fileExistsAction = fileExistsActionResult;
										break;
									case REPLACE_IF_OLDER:
										fileExistsActionResult = FileExistsAction.REPLACE_IF_OLDER;
										break;
									case REPLACE_IF_OLDER_ALL:
										fileExistsActionResult = FileExistsAction.REPLACE_IF_OLDER;
										fileExistsAction = fileExistsActionResult;
										break;
									case SKIP:
										fileExistsActionResult = FileExistsAction.SKIP;
										break;
									case SKIP_ALL:
										fileExistsActionResult = FileExistsAction.SKIP;
										fileExistsAction = fileExistsActionResult;
										break;
									case CANCEL:
										canceled = true;
										break;
									}
									latch.countDown();
								}
							}));
							try {
								latch.await();
							}
							catch (InterruptedException ex) {
								throw new TaskException();
							}
						}
						finally {
							setDestroyAction(null);
						}
					}
				}
			}

			// Same replace-or-skip prompt as the download version: -1 replaces, -2 skips, and any
			// other result cancels.
			void getCannotResumeAction(String targetFilePath) throws TaskException {
				final CountDownLatch latch = new CountDownLatch(1);
				inputNeeded = true;
				setDestroyAction(new Runnable() {
					@Override
					public void run() {
						canceled = true;
						latch.countDown();
					}
				});
				try {
					showInputNeededNotification();
					showDialog(new AlertDialogWrapper(Utils.getString(R.string.cannot_resume), Utils.formatString(R.string.cannot_resume_prompt_s, targetFilePath), null, Utils.getString(R.string.replace),
							Utils.getString(R.string.skip), null, new AlertDialogWrapper.OnResultListener() {
						@Override
						public void onResult(int result) {
							inputNeeded = false;
							if (result == -1) {
								cannotResumeAction = CannotResumeAction.REPLACE;
							}
							else if (result == -2) {
								cannotResumeAction = CannotResumeAction.SKIP;
							}
							else {
								canceled = true;
							}
							latch.countDown();
						}
					}));
					try {
						latch.await();
					}
					catch (InterruptedException ex) {
						throw new TaskException();
					}
				}
				finally {
					setDestroyAction(null);
				}
			}
		}.execute();
	}

	/**
	 * The user's answer when a resume is impossible.
	 */
	private enum CannotResumeAction {
		REPLACE, SKIP
	}

	/**
	 * All values except REGULAR make download and upload treat the files as temporary, replacing
	 * conflicts without asking.
	 */
	public enum TransferAction {
		VIEW, EDIT, STREAM, NEW_FILE, REGULAR
	}

	@Nullable
	private DirectoryItem getFileItem(String localFilePath, long fileLastModified) {
		DirectoryItem item = Utils.listFile(localFilePath);
		if (item == null) {
			return null; // The file no longer exists
		}
		if (fileLastModified >= 0 && item.getLastModified() <= fileLastModified) {
			return null; // The file hasn't been modified
		}
		return item;
	}

	private void uploadTempFile(String localFilePath, TransferAction transferAction) {
		DirectoryItem item = getFileItem(localFilePath, -1);
		if (item != null) {
			uploadTempFile(localFilePath, item, transferAction);
		}
	}

	/**
	 * The upload source directory is the file's own folder, so only this one item is sent.
	 */
	private void uploadTempFile(String localFilePath, final DirectoryItem item, final TransferAction transferAction) {
		String localDirPath = Utils.extractPath(localFilePath);
		upload(localDirPath, new DirectoryItem[] {item}, transferAction);
	}

	/**
	 * Runs once per edit: editFilePath is cleared on every path before any prompt, so a later
	 * resume does not ask again. Without a connection or without changes, nothing is uploaded.
	 */
	private void uploadEditedFileIfModified() {
		if (!hasConnection()) { // Disconnected
			editFilePath = null;
			return;
		}
		final DirectoryItem item = getFileItem(editFilePath, editFileLastModified);
		if (item == null) {
			editFilePath = null;
			return;
		}
		final String localFilePath = editFilePath;
		editFilePath = null;
		showDialog(new AlertDialogWrapper(null, Utils.formatString(R.string.prompt_upload_edited_file_s, Utils.extractFilename(localFilePath)), null, Utils.getString(R.string.upload),
				Utils.getString(R.string.cancel), null, new AlertDialogWrapper.OnResultListener() {
			@Override
			public void onResult(int result) {
				if (result == -1) {
					uploadTempFile(localFilePath, item, TransferAction.EDIT);
				}
			}
		}));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning from the editor resumes this fragment, and that is when an edited copy may
		// need uploading.
		if (editFilePath != null) {
			uploadEditedFileIfModified();
		}
	}

	/**
	 * Prompts for a raw command and sends it on a Task. After success the dialog opens again for
	 * the next command. Any exception is treated as a connection error.
	 */
	private void sendCommand() {
		showDialog(new EditTextDialogWrapper(Utils.getString(R.string.send_command), null, null, null, Utils.getString(R.string.send), new EditTextDialogWrapper.OnEventListener() {
			@Override
			public boolean onValidateInput(String enteredText) {
				// An empty command is not accepted.
				return !enteredText.equals("");
			}

			@Override
			public boolean onTryApply(String textEntered) {
				return true;
			}

			@Override
			public void onApply(final String textEntered) {
				new Task() {
					@Override
					protected void onPreExecute() {
						setBusy(true);
					}

					@Override
					protected void onExecute() throws TaskException {
						if (client != null) {
							client.doUserCommand(textEntered);
						}
					}

					@Override
					protected void onPostExecute() {
						setBusy(false);
						if (getTaskException() != null) {
							handleClientError();
						}
						else {
							sendCommand();
						}
					}
				}.execute();
			}
		}));
	}

	/**
	 * Re-sorts only when connected, since the adapter is cleared on disconnect.
	 */
	public void update() {
		if (hasConnection()) {
			getAdapter().sort();
		}
	}

	/**
	 * Moves or copies the paste items into the current directory on the server. Each success is
	 * removed from a working copy, and the paste list then keeps only those still in that copy.
	 * Example: 3 items failing on the second → items 2 and 3 remain for another paste.
	 */
	private void paste() {
		new Task() {

			ArrayList<DirectoryItem> tempPasteItems;
			String primaryInfo;
			boolean canceled;
			int current, total;
			ProgressDialogWrapper progressDialogWrapper;

			@Override
			protected void onPreExecute() {
				if (tempPasteItems == null) {
					// Copied once, so the shared paste list is not changed while the loop runs.
					tempPasteItems = new ArrayList<DirectoryItem>(getPasteItems());
				}
				primaryInfo = null;
				progressDialogWrapper = new ProgressDialogWrapper(Utils.getString(R.string.paste), "", null, null, new ProgressDialogWrapper.Listener() {
					@Override
					public void onCancel() {
						canceled = true;
					}
				});
				showDialog(progressDialogWrapper);
			}

			@Override
			protected void onExecute() throws TaskException {
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						updateProgress();
					}
				}, 1000, 1000);
				try {
					paste();
					updateProgress();
				}
				finally {
					timer.cancel();
				}
			}

			@Override
			protected void onPostExecute() {
				dismissDialog(progressDialogWrapper);

				getPasteItems().retainAll(tempPasteItems); // Remove all items that have been pasted

				refreshActionBar();

				TaskException taskException = getTaskException();
				if (taskException instanceof ClientException) {
					handleClientError();
				}
				else if (canceled || taskException == null) {
					cleanUp();
				}
				else {
					showDialog(new AlertDialogWrapper(Utils.getString(R.string.error), taskException.getMessage(), null, Utils.getString(R.string.close), null, null, new AlertDialogWrapper.OnResultListener() {
						@Override
						public void onResult(int result) {
							cleanUp();
						}
					}));
				}
			}

			private void updateProgress() {
				progressDialogWrapper.update(primaryInfo, null, (float) current / total);
			}

			private void paste() throws TaskException {
				// The paste mode decides between move and copy for the whole batch.
				boolean cut = getPasteAction().equals(PasteAction.CUT);
				current = 0;
				total = tempPasteItems.size();
				for (Iterator<DirectoryItem> iterator = tempPasteItems.iterator(); iterator.hasNext(); ) {
					if (canceled) {
						throw new TaskException();
					}
					current++;
					DirectoryItem item = iterator.next();
					primaryInfo = Utils.formatString(R.string.file_d_d_s, current, total, item.getName());

					String fromPath = Utils.concatPaths(getPasteSourceDirectory(), item.getName());
					String toPath = Utils.concatPaths(getCurrentDirectory(), item.getName());

					boolean success;
					if (cut) {
						if (item.isFile()) {
							success = client.moveFile(fromPath, toPath);
						}
						else {
							success = client.moveDirectory(fromPath, toPath);
						}
					}
					else {
						if (item.isFile()) {
							success = client.copyFile(fromPath, toPath);
						}
						else {
							success = client.copyDirectory(fromPath, toPath);
						}
					}

					if (!success) {
						throw new TaskException(cut ? R.string.cannot_move_s_s : R.string.cannot_copy_s_s, fromPath, toPath);
					}

					// Removed only after success, so the item stays pending if the server call
					// fails.
					iterator.remove();

					// Update cached directories
					if (item.isDirectory()) {
						if (cut) {
							directoryRemoved(fromPath);
						}
						directoryAdded(toPath);
					}
					else {
						if (cut) {
							fileRemoved(fromPath);
						}
						fileAdded(toPath);
					}
				}
			}

			private void cleanUp() {
				// After a move the source directory's listing is stale, so it is dropped from the
				// cache before the refresh.
				if (getPasteAction().equals(PasteAction.CUT)) {
					getCache().remove(getPasteSourceDirectory());
				}
				refresh();
			}
		}.execute();
	}

	/**
	 * Walks the selection with links followed and shows the folder count, size and file count. A
	 * cancel shows nothing.
	 */
	private void calculateSize(final DirectoryItem items[]) {
		new Task() {
			DirectoryNode tree;
			boolean canceled;
			ProgressDialogWrapper progressDialogWrapper;

			@Override
			protected void onPreExecute() {
				progressDialogWrapper = new ProgressDialogWrapper(Utils.getString(R.string.finding_files), null, null, null, new ProgressDialogWrapper.Listener() {
					@Override
					public void onCancel() {
						canceled = true;
					}
				});
				showDialog(progressDialogWrapper);
				tree = new DirectoryNode();
			}

			@Override
			protected void onExecute() throws TaskException {
				for (DirectoryItem item : items) {
					buildDirectoryTree(getCurrentDirectory(), tree, item, false, new BrowserFragment.TreeBuilderMonitor() {
						@Override
						public boolean onUpdate() {
							return !canceled;
						}
					}, 0);
				}
			}

			@Override
			protected void onPostExecute() {
				dismissDialog(progressDialogWrapper);
				TaskException taskException = getTaskException();
				if (taskException instanceof ClientException) {
					handleClientError();
				}
				else if (!canceled) {
					if (taskException != null) {
						showDialog(new AlertDialogWrapper(R.string.error, taskException.getMessage()));
					}
					else {
						FileStats stats = FileStats.forDirectoryTree(tree);
						showDialog(new AlertDialogWrapper(getAdapter().formatInfo(stats.getDirCount(), stats.getSize(), stats.getFileCount(), false)));
					}
				}
			}
		}.execute();
	}

	/**
	 * Shows the permissions dialog and applies the result with chmod on a Task. In recursive mode,
	 * mask bit 1 controls directories (selected ones included) and bit 2 controls files and links.
	 * Example: mask 2 changes only the files inside. Without recursion, each selected item is
	 * changed as is.
	 */
	private void viewPermissions(final DirectoryItem items[]) {
		showDialog(new PermissionsDialogWrapper(items, new PermissionsDialogWrapper.OnApplyListener() {
			@Override
			public void onApply(final int permissions, final boolean recursively, final int mask) {
				new Task() {

					boolean canceled;
					ProgressDialogWrapper progressDialogWrapper;
					String currentFile;
					int updated;

					@Override
					protected void onPreExecute() {
						progressDialogWrapper = new ProgressDialogWrapper(Utils.getString(R.string.applying_permissions), "", null, null, new ProgressDialogWrapper.Listener() {
							@Override
							public void onCancel() {
								canceled = true;
							}
						});
						showDialog(progressDialogWrapper);
					}

					@Override
					protected void onExecute() throws TaskException {
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								updateProgress();
							}
						}, 1000, 1000);
						try {
							for (DirectoryItem item : items) {
								if (canceled) {
									throw new TaskException();
								}
								if (recursively && item.isDirectory() && !item.isLink()) {
									updateRecursively(getCurrentDirectory(), item);
								}
								else {
									updateItem(getCurrentDirectory(), item);
								}
							}
						}
						finally {
							timer.cancel();
						}
					}

					@Override
					protected void onPostExecute() {
						dismissDialog(progressDialogWrapper);
						TaskException taskException = getTaskException();
						if (taskException instanceof ClientException) {
							handleClientError();
						}
						else if (canceled || taskException == null) {
							finish();
						}
						else {
							showDialog(new AlertDialogWrapper(Utils.getString(R.string.error), taskException.getMessage(), null, Utils.getString(R.string.close), null, null, new AlertDialogWrapper.OnResultListener() {
								@Override
								public void onResult(int result) {
									finish();
								}
							}));
						}
					}

					private void finish() {
						if (updated > 0) {
							refresh();
						}
					}

					private void updateProgress() {
						// Shows the path being changed; no fraction is shown, because the item
						// total is never counted.
						if (currentFile != null) {
							progressDialogWrapper.update(Utils.shortenPath(getCurrentDirectory(), currentFile), null, null);
						}
					}

					private void updateRecursively(String parentPath, DirectoryItem item) throws TaskException {
						if ((mask & 1) != 0) {
							updateItem(parentPath, item);
						}
						String thisPath = Utils.concatPaths(parentPath, item.getName());
						DirectoryItem children[] = listDirectory(thisPath);
						if (children == null) {
							throw new TaskException(R.string.cannot_read_remote_directory_s, thisPath);
						}
						for (DirectoryItem child : children) {
							if (canceled) {
								throw new TaskException();
							}
							// Links to directories are not entered; they are treated as files,
							// under mask bit 2.
							if (child.isDirectory() && !child.isLink()) {
								updateRecursively(thisPath, child);
							}
							else if ((mask & 2) != 0) {
								updateItem(thisPath, child);
							}
						}
					}

					private void updateItem(String parentPath, DirectoryItem item) throws TaskException {
						// currentFile is set before the call, so the progress and error messages
						// name the item being processed.
						currentFile = Utils.concatPaths(parentPath, item.getName());
						if (!client.chmod(currentFile, permissions)) {
							throw new TaskException(R.string.cannot_apply_permissions_s, currentFile);
						}
						updated++;
					}
				}.execute();
			}
		}));
	}

	/**
	 * Same flow as viewPermissions but with chown. Recursive mode changes every entry below a
	 * selected directory, with no mask.
	 */
	private void viewOwnership(final DirectoryItem items[]) {
		showDialog(new OwnershipDialogWrapper(items, new OwnershipDialogWrapper.OnApplyListener() {
			@Override
			public void onApply(final String owner, final String group, final boolean recursively) {
				new Task() {
					boolean canceled;
					String currentFile;
					ProgressDialogWrapper progressDialogWrapper;
					int updated;

					@Override
					protected void onPreExecute() {
						progressDialogWrapper = new ProgressDialogWrapper(Utils.getString(R.string.applying_ownership), "", null, null, new ProgressDialogWrapper.Listener() {
							@Override
							public void onCancel() {
								canceled = true;
							}
						});
						showDialog(progressDialogWrapper);
					}

					@Override
					protected void onExecute() throws TaskException {
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								updateProgress();
							}
						}, 1000, 1000);
						try {
							for (DirectoryItem item : items) {
								if (canceled) {
									throw new TaskException();
								}
								if (recursively && item.isDirectory() && !item.isLink()) {
									updateRecursively(getCurrentDirectory(), item);
								}
								else {
									updateItem(getCurrentDirectory(), item);
								}
							}
						}
						finally {
							timer.cancel();
						}
					}

					@Override
					protected void onPostExecute() {
						dismissDialog(progressDialogWrapper);
						TaskException taskException = getTaskException();
						if (taskException instanceof ClientException) {
							handleClientError();
						}
						else if (canceled || taskException == null) {
							finish();
						}
						else {
							showDialog(new AlertDialogWrapper(Utils.getString(R.string.error), taskException.getMessage(), null, Utils.getString(R.string.close), null, null, new AlertDialogWrapper.OnResultListener() {
								@Override
								public void onResult(int result) {
									finish();
								}
							}));
						}
					}

					private void finish() {
						if (updated > 0) {
							refresh();
						}
					}

					private void updateProgress() {
						if (currentFile != null) {
							progressDialogWrapper.update(Utils.shortenPath(getCurrentDirectory(), currentFile), null, null);
						}
					}

					private void updateRecursively(String parentPath, DirectoryItem item) throws TaskException {
						updateItem(parentPath, item);
						String thisPath = Utils.concatPaths(parentPath, item.getName());
						DirectoryItem childs[] = listDirectory(thisPath);
						if (childs == null) {
							throw new TaskException(R.string.cannot_read_remote_directory_s, thisPath);
						}
						for (DirectoryItem child : childs) {
							if (canceled) {
								throw new TaskException();
							}
							// Links to directories are changed themselves but not entered.
							if (child.isDirectory() && !child.isLink()) {
								updateRecursively(thisPath, child);
							}
							else {
								updateItem(thisPath, child);
							}
						}
					}

					private void updateItem(String parentPath, DirectoryItem item) throws TaskException {
						currentFile = Utils.concatPaths(parentPath, item.getName());
						if (!client.chown(currentFile, owner, group)) {
							throw new TaskException(R.string.cannot_apply_ownership_s, currentFile);
						}
						updated++;
					}
				}.execute();
			}
		}));
	}

	private void refresh() {
		refresh(null);
	}

	/**
	 * Relists the current directory on a Task. The scroll position is saved first, so the new
	 * listing can restore it. Busy covers the whole Task.
	 */
	private void refresh(final @Nullable OnCompletionListener listener) {
		saveScrollPosition();
		new Task() {

			@Nullable
			DirectoryItem items[];

			@Override
			protected void onPreExecute() {
				setBusy(true);
			}

			@Override
			protected void onExecute() throws TaskException {
				items = refreshExecute();
			}

			@Override
			protected void onPostExecute() {
				if (getTaskException() instanceof ClientException) {
					handleClientError();
					if (listener != null) {
						listener.onCompleted(false);
					}
				}
				else {
					refreshPostExecute(items, listener);
				}
				setBusy(false);
			}
		}.execute();
	}

	/**
	 * Shows a successful listing and reports true. A null listing clears the view and shows an
	 * error, and the listener gets false only after the dialog is closed.
	 */
	private void refreshPostExecute(DirectoryItem[] items, final @Nullable OnCompletionListener listener) {
		if (items != null) {
			directoryRefreshed(items);
			if (listener != null) {
				listener.onCompleted(true);
			}
		}
		else {
			getAdapter().clear();
			showDialog(new AlertDialogWrapper(Utils.getString(R.string.error), String.format(Utils.getString(R.string.cannot_read_remote_directory_s), getCurrentDirectory()), null, Utils.getString(R.string.close), null, null, new AlertDialogWrapper.OnResultListener() {
				@Override
				public void onResult(int result) {
					if (listener != null) {
						listener.onCompleted(false);
					}
				}
			}));
		}
	}

	@Nullable
	private DirectoryItem[] listDirectory(String currentDirectory) throws ClientException {
		DirectoryItem[] items = null;
		if (client != null) {
			items = client.listDirectory(currentDirectory, null);
			if (items != null && App.instance().getSettingsManager().getCacheRemoteDirectories()) {
				getCache().put(currentDirectory, items);
			}
			else {
				getCache().remove(currentDirectory);
			}
		}
		return items;
	}

	@Nullable
	private DirectoryItem[] refreshExecute() throws ClientException {
		return listDirectory(getCurrentDirectory());
	}

	private void reload() {
		// Shows the cached listing of the current directory; used where isCached has just
		// confirmed one exists.
		reload((DirectoryItem[]) getCache().get(getCurrentDirectory()));
	}

	private void fileAdded(String path) {
		removeParentFromCache(path);
	}

	private void fileRemoved(String path) {
		removeParentFromCache(path);
	}

	private void removeParentFromCache(String path) {
		// Drops the cached listing of the parent that Utils.extractPath gives, so that parent is
		// relisted to show the change.
		getCache().remove(Utils.extractPath(path));
	}

	private void acquireWakeLock() {
		App.instance().getWakeLockManager().acquire();
	}

	private void releaseWakeLock() {
		App.instance().getWakeLockManager().release();
	}

	private void logTransferStats(long timeElapsed, long bytesTransferred, long filesTransferred) {
		// The rate is logged only when bytes and time are both positive, which avoids dividing by
		// a zero elapsed time. Singular or plural wording follows the file count.
		if (bytesTransferred > 0 && timeElapsed > 0) {
			log(R.string.transfer_stats_s_d_s_s, Utils.formatSize(bytesTransferred), filesTransferred,
					Utils.getString(filesTransferred == 1 ? R.string.file_sin : R.string.file_plu), Utils.formatSize(Utils.calcBps(bytesTransferred, timeElapsed)));
		}
		else {
			log(R.string.transfer_stats_s_d_s, Utils.formatSize(bytesTransferred), filesTransferred,
					Utils.getString(filesTransferred == 1 ? R.string.file_sin : R.string.file_plu));
		}
	}

	/**
	 * Asks for a new name, rejects the unchanged name, and asks again before renaming over an
	 * existing one.
	 */
	private void rename(final DirectoryItem item) {
		showDialog(new EditTextDialogWrapper(Utils.getString(R.string.rename), null, item.getName(), null, Utils.getString(R.string.rename), new EditTextDialogWrapper.OnEventListener() {
			@Override
			public boolean onValidateInput(String enteredText) {
				return !enteredText.equals(item.getName()) && Utils.isValidFilename(enteredText);
			}

			@Override
			public boolean onTryApply(String textEntered) {
				return true;
			}

			@Override
			public void onApply(final String enteredText) {
				if (getAdapter().containsFile(enteredText)) {
					showDialog(new AlertDialogWrapper(Utils.getString(R.string.file_exists), Utils.formatString(R.string.file_exists_replace_s, enteredText), null, Utils.getString(R.string.replace),
							Utils.getString(R.string.cancel), null, new AlertDialogWrapper.OnResultListener() {
						@Override
						public void onResult(int result) {
							if (result == -1) {
								rename2(item, enteredText);
							}
						}
					}));
				}
				else {
					rename2(item, enteredText);
				}
			}
		}));
	}

	private void rename2(final DirectoryItem item, final String name) {
		new Task() {

			// The source path is fixed when the Task is created, so it is the path in the
			// directory that was current when the name was entered.
			final String fromPath = Utils.concatPaths(getCurrentDirectory(), item.getName());

			@Override
			protected void onPreExecute() {
				setBusy(true);
			}

			@Override
			protected void onExecute() throws TaskException {
				String toPath = Utils.concatPaths(getCurrentDirectory(), name);
				if (item.isFile() ? !client.moveFile(fromPath, toPath) : !client.moveDirectory(fromPath, toPath)) {
					throw new TaskException(R.string.cannot_rename_s_s, item.getName(), name);
				}
			}

			@Override
			protected void onPostExecute() {
				TaskException taskException = getTaskException();
				if (taskException instanceof ClientException) {
					handleClientError();
				}
				else if (taskException != null) {
					showDialog(new AlertDialogWrapper(R.string.error, taskException.getMessage()));
				}
				else {
					if (item.isDirectory()) {
						// Cached listings and history under the old directory path are purged,
						// since they now point nowhere.
						directoryRemoved(fromPath);
					}
					refresh();
				}
				setBusy(false);
			}
		}.execute();
	}

	/**
	 * Disconnects first, so the state is consistent even if the fragment is already destroyed; the
	 * reconnect offer follows only while it is alive.
	 */
	private void handleClientError() {
		disconnect();

		if (isDestroyed()) {
			return;
		}

		refreshActionBar();

		showNotification(R.string.connection_lost);

		showDialog(new AlertDialogWrapper(Utils.getString(R.string.error), Utils.getString(R.string.client_error), null, Utils.getString(R.string.reconnect), Utils.getString(R.string.cancel), null, new AlertDialogWrapper.OnResultListener() {
			@Override
			public void onResult(int result) {
				// -1 is the Reconnect choice.
				if (result == -1) {
					reconnect();
				}
			}
		}));
	}

	private void reconnect() {
		// Reuses the stored site without switching tabs and without clearing the caches, unlike
		// the public connect(Site).
		connect(site, false);
	}

	private void connect(final Site site, final boolean switchTab) {
		// -1 is treated as no network: a retry dialog is shown, and it calls this method again
		// with the same arguments.
		if (Utils.getActiveNetworkType() == -1) {
			AlertDialogWrapper dialog = new AlertDialogWrapper(null, Utils.getString(R.string.no_network_connection), null, Utils.getString(R.string.retry), Utils.getString(R.string.cancel), null, new AlertDialogWrapper.OnResultListener() {
				@Override
				public void onResult(int result) {
					if (result == -1) {
						connect(site, switchTab);
					}
				}
			});
			showDialog(dialog);
			return;
		}

		new Task() {

			Client client;
			boolean canceled;
			ProgressDialogWrapper progressDialogWrapper;

			@Override
			protected void onPreExecute() {
				try {
					// The client is created by reflection from the protocol's client class; a
					// failure there ends with an AssertionError.
					client = (Client) site.getProtocol().getClientClass().newInstance();
				}
				catch (Exception ex) {
					throw new AssertionError();
				}
				String name = site.getName();
				progressDialogWrapper = new ProgressDialogWrapper((name.equals("") ? Utils.getString(R.string.connecting) : Utils.formatString(R.string.connecting_to_s, name)), null, null, null, new ProgressDialogWrapper.Listener() {
					@Override
					public void onCancel() {
						canceled = true;
						// Closing the client is how a connect that is still running is
						// interrupted.
						client.disconnect();
					}
				});
				showDialog(progressDialogWrapper);
			}

			@Override
			protected void onExecute() throws TaskException {
				String localDirectory = site.getLocalDirectory();
				if (!localDirectory.equals("") && !Utils.isValidAbsolutePath(localDirectory)) {
					site.setLocalDirectory(""); // Don't refer to a local subfolder that's no longer valid
				}
				String remoteDirectory = site.getRemoteDirectory();
				if (!remoteDirectory.equals("") && !Utils.isValidAbsolutePath(remoteDirectory)) {
					site.setRemoteDirectory(""); // Don't refer to a remote subfolder that's no longer valid
				}

				client.setLogger(LogFragment.getInstance());
				client.setMainFragment(RemoteFragment.this);
				client.connect(site);

				// The directory reported by the server after login becomes current before
				// onPostExecute lists it.
				setCurrentDirectory(client.getCurrentDirectory());
			}

			@Override
			protected void onPostExecute() {
				dismissDialog(progressDialogWrapper);
				if (getTaskException() != null || canceled) {
					// The new client is closed, and disconnect acts only on a previous connection
					// still held in the field.
					client.disconnect();
					disconnect();
					if (!canceled) {
						showNotification(R.string.cannot_connect_log);
						showDialog(new AlertDialogWrapper(R.string.error, R.string.cannot_connect));
					}
				}
				else {
					if (switchTab) {
						runOnUiThread(new MainRunnable() {
							@Override
							public void run(MainActivity mainActivity) {
								mainActivity.setCurrentTab(2);
							}
						});
					}
					connected(site, client);
					// A cached listing is shown at once; otherwise the directory is listed from
					// the server.
					if (isCached(getCurrentDirectory())) {
						reload();
					}
					else {
						refresh();
					}
				}
			}
		}.execute();
	}

	/**
	 * Stores the new connection, updates the header and history, and moves the local tab to the
	 * site's saved local directory. If the local tab is busy or that change fails, synchronized
	 * browsing is turned off, because the two tabs would not match.
	 */
	private void connected(Site site, Client client) {
		this.site = site;
		this.client = client;

		updateFilterIndicator();

		directoryChanged(getCurrentDirectory());

		if (!site.getLocalDirectory().equals("")) {
			final LocalFragment localFragment = LocalFragment.getInstance();
			if (localFragment.isBusy(false)) {
				disableSynchronizedBrowsing();
			}
			else {
				localFragment.changeDirectory(site.getLocalDirectory(), new OnCompletionListener() {
					@Override
					public void onCompleted(boolean succeeded) {
						if (!succeeded) {
							disableSynchronizedBrowsing();
						}
					}
				});
			}
		}
		refreshActionBar();
	}

	public Site getSite() {
		return site;
	}
}
