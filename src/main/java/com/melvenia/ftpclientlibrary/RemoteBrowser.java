/*
 * Remote file browser page. It drives the ProtocolClient held in engine to list, navigate, rename,
 * copy, move, delete, size and search remote directories, and hands transfers to DownloadTask and
 * UploadTask. Most remote work runs as a BackgroundTask: onPreExecute captures engine and sets
 * busy, doInBackground talks to the server, and onPostExecute sends an FtpException to
 * handleConnectionLost and shows other errors in dialogs. Listings pass through listDirectory,
 * which reads and fills the shared directory cache, and each change drops the cached listings it
 * affects. With synchronized browsing the local browser from findPage(1) moves first and the
 * remote side follows.
 */
package com.melvenia.ftpclientlibrary;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Toast;

import com.melvenia.ftpclientlibrary.InputDialog.InputListener;
import com.melvenia.ftpclientlibrary.MessageDialog.ChoiceCallback;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public final class RemoteBrowser extends AbstractBrowserFragment {

	/**
	 * Stream buffer labels, read once from string resources when the class is initialized.
	 */
	static final String BUFFER_SIZE_1_MB	= AppUtils.getString(R.string.stream_buffer_1_mb);
	static final String BUFFER_SIZE_5_MB	= AppUtils.getString(R.string.stream_buffer_5_mb);
	static final String BUFFER_SIZE_15_MB	= AppUtils.getString(R.string.stream_buffer_15_mb);
	static final String BUFFER_SIZE_50_MB	= AppUtils.getString(R.string.stream_buffer_50_mb);

	enum ConflictMode {
		REPLACE,
		KEEP
	}

	/**
	 * Site of the current or last session; disconnectSession and onSaveState write the current
	 * remote directory and the local sync directory back into it, and connectTo clears it.
	 */
	Site site;
	/**
	 * Non-null exactly while isConnected is true; disconnectSession sets it to null before closing
	 * the connection on another thread.
	 */
	ProtocolClient engine;
	/**
	 * Set by onConnected and cleared by onDisconnected; isSessionActive needs this flag and a
	 * non-null engine.
	 */
	private boolean connected;
	/**
	 * Selection saved by disconnectSession or restoreState, plus the directory it belongs to;
	 * restoreSelection applies it once and then clears both.
	 */
	private String selectedItemsDirectory;
	private DirectoryItem[] selectedItems;

	/**
	 * Local file handed to an external editor and its modification time at that moment; onResume
	 * compares against this time to decide whether to offer an upload.
	 */
	private String pendingEditPath;
	private long pendingEditModified;

	/**
	 * Returns without opening the file when the local file can't be found or has no modification
	 * time, so no upload prompt can follow.
	 */
	private void queueEdit(final String file) {
		final DirectoryItem item = AppUtils.getFileItem(file);
		if (item == null) {
			return;
		}

		final Long lastModification = item.modifiedTime();
		if (lastModification == null) {
			return;
		}

		// The pending fields are set only once openForEdit completes, so the onResume check never
		// fires for an editor that was never launched.
		openForEdit(file, new Completion() {
			@Override
			public void onComplete() {
				pendingEditPath = file;
				pendingEditModified = lastModification;
			}
		});
	}

	/**
	 * Drops the cached listing of the file's parent directory, since the cache holds listings
	 * keyed by directory path.
	 */
	private void forgetDeletedFile(final String file) {
		removeCachedEntry(file);
	}

	final void forgetMovedPath(final String file) {
		removeCachedEntry(file);
	}

	final void forgetCachedPath(final String to) {
		removeCachedEntry(to);
	}

	/**
	 * Adds the server's last reply to a message, so a refused SITE command (CHMOD, CHOWN) tells
	 * the user why and not only the log page.
	 */
	final String withReply(final ProtocolClient connection, final String message) {
		final String reply = connection.getLastReply();
		// With no reply the message is returned unchanged; with reply "550 Denied " the result is
		// the message, a newline and "550 Denied".
		return reply == null ? message : message + "\n" + reply.trim();
	}

	/**
	 * Shows the server's last reply as a status line, e.g. its answer to a SITE command.
	 */
	final void showReply(final ProtocolClient connection) {
		final MainActivity activity = getMainActivity();
		final String reply = connection.getLastReply();
		if (activity != null && reply != null) {
			activity.showStatus(reply.trim(), Snackbar.LENGTH_LONG);
		}
	}

	final void acquireConnectionLock() {
		// Acquires the wake lock held by App; releaseConnectionLock releases that same lock, so
		// calls must come in pairs.
		App.getInstance().getWakeLock().acquire();
	}

	final void releaseConnectionLock() {
		App.getInstance().getWakeLock().release();
	}

	/**
	 * Asks the user, from the engine's connect thread, whether to trust a server certificate. The
	 * thread waits for the answer; with no activity to ask in, the certificate is refused.
	 */
	final ProtocolClient.Callback getEngineCallback() {
		return new ProtocolClient.Callback() {

			@Override
			public boolean acceptCertificate(final X509Certificate certificate, final String fingerprint,
					final boolean changed) {
				// With no activity there is nothing to show the dialog in, so the certificate is
				// refused at once.
				if (getActivity() == null) {
					return false;
				}

				// The latch blocks this thread until the dialog's choice arrives; the one-element
				// array carries the answer out of the anonymous callback. Calling this on the
				// thread that delivers the choice would block forever.
				final CountDownLatch answered = new CountDownLatch(1);
				final boolean[] accepted = new boolean[1];

				showDialog(new MessageDialog(null,
						AppUtils.getText(changed ? R.string.certificate_changed_s_s : R.string.untrusted_certificate_s_s,
								certificate.getSubjectX500Principal().getName(), fingerprint),
						null,
						AppUtils.getString(R.string.accept),
						AppUtils.getString(R.string.cancel),
						null,
						new ChoiceCallback() {

							@Override
							public void onChoice(final int which) {
								// Only the positive button accepts; any other choice leaves
								// accepted false.
								accepted[0] = which == DialogInterface.BUTTON_POSITIVE;
								answered.countDown();
							}
						}));

				try {
					answered.await();
				} catch (final InterruptedException e) {
					// Restores the interrupt flag and falls through, so an interrupted wait
					// returns false unless the user had already accepted.
					Thread.currentThread().interrupt();
				}

				return accepted[0];
			}
		};
	}

	/**
	 * Files are moved with moveFile and directories with moveDirectory; a false result becomes a
	 * TaskException naming the old and new names. A renamed directory's cached subtree and history
	 * entries are dropped before the listing is reloaded.
	 */
	private void renameItem(final DirectoryItem item, final String name) {
		new BackgroundTask() {
			// Computed when the task is created, from the directory shown at that moment.
			final String remotePath = AppUtils.joinPath(getCurrentPath(), item.name());
			ProtocolClient connection;

			@Override
			protected void onPreExecute() {
				// Reads engine on the calling thread, so the background step keeps this connection
				// even if disconnectSession nulls the field meanwhile.
				connection = engine;
				setBusy(true);
			}

			@Override
			protected void doInBackground() throws TaskException {
				final String newPath = AppUtils.joinPath(getCurrentPath(), name);

				final boolean result = item.isFile()
						? connection.moveFile(remotePath, newPath)
						: connection.moveDirectory(remotePath, newPath);

				if (!result) {
					throw new TaskException(R.string.cannot_rename_s_s, item.name(), name);
				}
			}

			@Override
			protected void onPostExecute() {
				final TaskException error = getError();

				// A failed connection ends the session and offers to reconnect; other errors, such
				// as a refused rename, only show their message.
				if (error instanceof FtpException) {
					handleConnectionLost();
				} else if (error != null) {
					showDialog(new MessageDialog(R.string.error, error.getMessage()));
				} else {
					if (item.isDirectory()) {
						invalidatePath(remotePath);
					}

					refresh();
				}

				setBusy(false);
			}

		}.execute();
	}

	/**
	 * Shows the download tip once per message; the target view resolves only while this page is
	 * attached, visible, the active tab, in a live session and with a selection, and is null
	 * otherwise. Returns whether the tip was requested.
	 */
	private boolean showIconsTip(final MainActivity activity, final SettingsManager tipManager) {
		boolean success;
		final String message = AppUtils.getString(R.string.tip_download);
		if (!tipManager.isTipShown(message)) {
			activity.showTip(new ShowcaseTarget() {

				@Override
				public View getView() {
					return (isAdded()
							&& !isHidden()
							&& isActiveTab()
							&& isSessionActive()
							&& getAdapter().hasSelection()) ? activity.findViewById(R.id.remote_download_item) : null;
				}
			}, message, R.string.tip_download_text, 500);
			success = true;
		} else {
			success = false;
		}
		return success;
	}

	public void changeDirectory(final String path) {
		changeDirectory(path, null);
	}

	/**
	 * Without synchronized browsing only the remote side moves. With it, the local browser must
	 * exist and be idle, and it moves first into the folder of the same name. If the remote move
	 * then fails, sync is turned off so the two sides are no longer treated as paired. Busy stays
	 * set across both steps.
	 */
	private void syncBrowseTo(final DirectoryItem item) {
		final String remoteFolder = AppUtils.joinPath(getCurrentPath(), item.name());

		if (site.getSynchronizedBrowsing()) {
			final LocalBrowser localBrowser = findPage(1);
			if (localBrowser == null || localBrowser.checkBusy(true)) {
				return;
			}

			final String localFolder = AppUtils.joinPath(localBrowser.getCurrentPath(), item.name());
			final boolean dirExists = localBrowser.hasDirectoryNamed(item.name());

			if (dirExists) {
				setBusy(true);

				localBrowser.navigateTo(localFolder, new BooleanCallback() {

					@Override
					public void onResult(final boolean success) {
						if (success) {
							changeDirectory(remoteFolder, new BooleanCallback() {

								@Override
								public void onResult(final boolean changed) {
									if (!changed) {
										disableSync();
									}

									setBusy(false);
								}
							});
						} else {
							setBusy(false);
						}
					}

				});
			} else {
				// The local folder is missing, so the user may create it; after creation the whole
				// sync step is retried.
				showDialog(new MessageDialog(
						AppUtils.getString(R.string.synchronized_browsing),
						AppUtils.getText(R.string.sync_local_folder_not_found_s, localFolder),
						null,
						AppUtils.getString(R.string.create),
						AppUtils.getString(R.string.cancel),
						null,
						new ChoiceCallback() {

							@Override
							public void onChoice(final int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									setBusy(true);

									final LocalBrowser localBrowser = findPage(1);
									if (localBrowser != null) {
										localBrowser.createDirectory(item.name(), new BooleanCallback() {

											@Override
											public void onResult(final boolean created) {
												if (created) {
													// Posting runs the retry on a later pass of the
													// message loop, after createDirectory's callback has
													// returned; the retry checks again that the local
													// folder exists.
													new Handler().post(new Runnable() {

														@Override
														public void run() {
															syncBrowseTo(item);
															setBusy(false);
														}
													});
												} else {
													setBusy(false);
												}
											}
										});
									}
								}
							}
						}));
			}
		} else {
			changeDirectory(remoteFolder);
		}
	}

	private void loadItems(final DirectoryItem[] items) {
		setItems(items);
	}

	/**
	 * Downloads into the local browser's current directory and afterwards refreshes that browser
	 * if it is idle, whether or not the transfer succeeded.
	 */
	private void downloadSelected(final DirectoryItem[] files) {
		final LocalBrowser localBrowser = findPage(1);
		if (localBrowser == null || localBrowser.checkBusy(true)) {
			return;
		}

		download(localBrowser.getCurrentPath(), files, FileOpenMode.REGULAR,
				new TransferCallback() {

					@Override
					public void onResult(final boolean success) {
						final LocalBrowser browser = findPage(1);
						if (browser != null && !browser.checkBusy(true)) {
							browser.refresh();
						}
					}
				});
	}

	/**
	 * The default file action setting decides between view, edit and download; any other value
	 * throws RuntimeException.
	 */
	private void performDefaultAction(final DirectoryItem item) {
		final String action = App.getInstance().getSettings().getDefaultFileAction();

		if (action.equals(AppConstants.fileActionViewValue)) {
			viewFile(item);
		} else if (action.equals(AppConstants.fileActionEditValue)) {
			editFile(item);
		} else if (action.equals(AppConstants.fileActionTransferValue)) {
			downloadSelected(new DirectoryItem[] {
					item
			});
		} else {
			throw new RuntimeException();
		}
	}

	@Override
	public void onDirectoryClicked(final DirectoryItem item) {
		if (checkBusy(true)) {
			return;
		}

		syncBrowseTo(item);
	}

	private void showPermissionsDialog(final DirectoryItem[] selectedItems) {
		showDialog(new PermissionsDialog(selectedItems, new PermissionsJob(this, selectedItems)));
	}

	/**
	 * isValid rejects the unchanged name and names AppUtils.isValidName refuses. A name already in
	 * the listing asks for confirmation first. The input dialog stays open behind that prompt and
	 * is dismissed only when the rename goes ahead.
	 */
	private void showRenameDialog(final DirectoryItem item) {
		showDialog(new InputDialog(AppUtils.getString(R.string.rename),
				null,
				item.name(),
				null,
				AppUtils.getString(R.string.rename),
				new InputListener() {

					@Override
					public boolean isValid(final InputDialog dialog) {
						final String name = dialog.getText();
						return !name.equals(item.name())
								&& AppUtils.isValidName(name);
					}

					@Override
					public void onConfirm(final InputDialog dialog) {
						final String name = dialog.getText();

						if (getAdapter().containsName(name)) {
							showDialog(new MessageDialog(
									AppUtils.getString(R.string.file_exists),
									AppUtils.getText(R.string.file_exists_s, name),
									null,
									AppUtils.getString(R.string.continue_),
									AppUtils.getString(R.string.cancel),
									null,
									new ChoiceCallback() {

										@Override
										public void onChoice(final int which) {
											if (which == DialogInterface.BUTTON_POSITIVE) {
												dialog.dismiss();
												renameItem(item, name);
											}
										}
									}));
						} else {
							dialog.dismiss();
							renameItem(item, name);
						}
					}
				}));
	}

	/**
	 * Callers pass the item name; the lookup uses the MIME type resolved for that name and a file
	 * URI. resolveActivity with MATCH_DEFAULT_ONLY returns null when no activity handles the
	 * action, which gives false.
	 */
	private boolean canHandleIntent(final String path, final String action) {
		final String type = App.getInstance().getMimeTypeResolver().getMimeType(path);

		final Intent intent = new Intent().setAction(action).setDataAndType(Uri
				.fromFile(new File(path)),
				type);

		final ResolveInfo resolveInfo = App.getInstance().getPackageManager().resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		return resolveInfo != null;
	}

	/**
	 * onReuse receives the path of the existing cached copy; onDownload receives the cache
	 * directory to download into and the path the file will then have.
	 */
	private interface LoadCallback {

		void onReuse(String filePath);

		void onDownload(String cacheDirectory, String cachedFilePath);
	}

	/**
	 * With a cached copy the user chooses. The positive button downloads again through
	 * onDownload and the negative button reuses the file through onReuse. Any other dismissal
	 * does nothing. With no cached copy it always downloads.
	 */
	private void openOrRedownload(final String name, final LoadCallback listener) {
		// The cache directory depends on the current remote path, so equal names in different
		// remote folders get separate cached copies.
		final String cacheDirectory = cacheDirectory();
		final String cachedFile = AppUtils.joinPath(cacheDirectory, name);
		final boolean fileExists = new File(cachedFile).exists();

		if (fileExists) {
			showDialog(new MessageDialog(
					null,
					AppUtils.getText(R.string.prompt_cached_file_s, name),
					null,
					AppUtils.getString(R.string.redownload),
					AppUtils.getString(R.string.reuse),
					null,
					new ChoiceCallback() {

						@Override
						public void onChoice(final int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								listener.onDownload(cacheDirectory, cachedFile);
							} else if (which == DialogInterface.BUTTON_NEGATIVE) {
								listener.onReuse(cachedFile);
							}
						}
					}));
		} else {
			listener.onDownload(cacheDirectory, cachedFile);
		}
	}

	/**
	 * Returns the local item when lastModification is null and the file exists, or when its
	 * current time is strictly later. Saved 1000 and now 1000 gives null; now 1500 gives the item.
	 * A missing file or one with no time also gives null.
	 */
	private DirectoryItem findItemIfNewer(final String file, final Long lastModification) {
		DirectoryItem newItem = null;
		final DirectoryItem item = AppUtils.getFileItem(file);
		if (item != null) {
			final Long currentModification = item.modifiedTime();
			if (lastModification == null
					|| (currentModification != null && currentModification > lastModification)) {
				newItem = item;
			}
		}
		return newItem;
	}

	/**
	 * Runs from onResume. Every branch clears pendingEditPath, so each edit leads to at most one
	 * prompt, and an ended session or an unchanged file discards it quietly.
	 */
	private void promptUploadEditedFile() {
		if (!isSessionActive()) {
			pendingEditPath = null;
			return;
		}

		final DirectoryItem item = findItemIfNewer(pendingEditPath, pendingEditModified);
		if (item == null) {
			pendingEditPath = null;
			return;
		}

		// Kept in a local before the field is cleared, because the dialog callback needs the path
		// later.
		final String file = pendingEditPath;
		pendingEditPath = null;

		showDialog(new MessageDialog(null,
				AppUtils.getText(R.string.prompt_upload_edited_file_s, AppUtils.lastPathSegment(file)),
				null,
				AppUtils.getString(R.string.upload),
				AppUtils.getString(R.string.cancel),
				null,
				new ChoiceCallback() {

					@Override
					public void onChoice(final int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							uploadItem(file, item, FileOpenMode.EDIT);
						}
					}
				}));
	}

	/**
	 * Needs an app that handles ACTION_EDIT. The cached copy, reused or freshly downloaded in EDIT
	 * mode, is opened through queueEdit, which records it for the later upload prompt.
	 */
	private void editFile(final DirectoryItem item) {
		if (!canHandleIntent(item.name(), Intent.ACTION_EDIT)) {
			showOpenError(Intent.ACTION_EDIT, item.name());
			return;
		}

		openOrRedownload(item.name(), new LoadCallback() {

			@Override
			public void onReuse(final String localFile) {
				queueEdit(localFile);
			}

			@Override
			public void onDownload(final String cacheDirectory, final String localFile) {
				download(cacheDirectory, new DirectoryItem[] {
						item
				}, FileOpenMode.EDIT, new TransferCallback() {

					@Override
					public void onResult(final boolean success) {
						if (success) {
							queueEdit(localFile);
						} else {
							// Deletes the partial copy so the next open doesn't offer it for
							// reuse.
							new File(localFile).delete();
						}
					}
				});
			}
		});
	}

	/**
	 * Same flow as viewFile, but the download uses STREAM mode; the local copy is then opened with
	 * viewFileAt.
	 */
	private void streamFile(final DirectoryItem item) {
		if (!canHandleIntent(item.name(), Intent.ACTION_VIEW)) {
			showOpenError(Intent.ACTION_VIEW, item.name());
			return;
		}

		openOrRedownload(item.name(), new LoadCallback() {

			@Override
			public void onReuse(final String localFile) {
				viewFileAt(localFile);
			}

			@Override
			public void onDownload(final String cacheDirectory, final String localFile) {
				download(cacheDirectory, new DirectoryItem[] {
						item
				}, FileOpenMode.STREAM, new TransferCallback() {

					@Override
					public void onResult(final boolean success) {
						if (success) {
							viewFileAt(localFile);
						} else {
							new File(localFile).delete();
						}
					}
				});
			}
		});
	}

	/**
	 * The reconnect dialog is shown only while the page is attached. Reconnect uses the stored site
	 * with reuseAuth false.
	 */
	final void handleConnectionLost() {
		disconnectSession();

		if (isAdded()) {
			invalidateMenu();
			showMessage(R.string.connection_lost);
			showDialog(new MessageDialog(AppUtils.getString(R.string.error),
					AppUtils.getString(R.string.client_error),
					null,
					AppUtils.getString(R.string.reconnect),
					AppUtils.getString(R.string.cancel),
					null,
					new ChoiceCallback() {

						@Override
						public void onChoice(final int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								reconnect();
							}
						}
					}));
		}
	}

	private void reconnect() {
		// Uses the stored site with reuseAuth false, whereas connectTo starts a new site with
		// true.
		connect(site, false);
	}

	/**
	 * Moves the directory to the front of the history, removing an earlier copy so it appears
	 * once. saveScroll runs while the previous path is still current, before setCurrentPath. The
	 * view changes go through runWithActivity because changeDirectory calls this from a background
	 * step.
	 */
	private void addRecentDirectory(final String directory) {
		getHistory().remove(directory);
		getHistory().add(0, directory);

		saveScroll();
		setCurrentPath(directory);

		runWithActivity(new ActivityAction() {

			@Override
			public void perform(final MainActivity activity) {
				getAdapter().clear();
				getPathButton().setText(directory);
				getPathButton().setEnabled(true);
				updateUpButton();
				invalidateMenu();
			}
		}, true);
	}

	/**
	 * Shows the cached listing for the current path without contacting the server.
	 */
	final void refreshCachedListing() {
		final DirectoryItem[] items = getDirectoryCache().get(getCurrentPath());
		loadItems(items);
	}

	/**
	 * If the engine was dropped while loading, reports false and leaves the list untouched. A null
	 * listing clears the list and shows an error, and the listener gets false only after the user
	 * closes it. Each path tells a non-null listener the outcome.
	 */
	private void onDirectoryLoaded(final DirectoryItem[] items, final BooleanCallback listener) {
		if (!isConnected()) {
			if (listener != null) {
				listener.onResult(false);
			}

			return;
		}

		if (items != null) {
			loadItems(items);

			if (listener != null) {
				listener.onResult(true);
			}
		} else {
			getAdapter().clear();

			showDialog(new MessageDialog(AppUtils.getString(R.string.error),
					String.format(AppUtils.getString(R.string.cannot_read_remote_directory_s),
							getCurrentPath()),
					null,
					AppUtils.getString(R.string.close),
					null,
					null,
					new ChoiceCallback() {

						@Override
						public void onChoice(final int which) {
							if (listener != null) {
								listener.onResult(false);
							}
						}
					}));
		}
	}

	/**
	 * Saves the scroll position, then lists the current path fresh from the server, storing the
	 * result in the cache by the rules of listDirectory.
	 */
	final void loadDirectory(final BooleanCallback listener) {
		saveScroll();

		new BackgroundTask() {
			DirectoryItem[] items;

			@Override
			protected void onPreExecute() {
				setBusy(true);
			}

			@Override
			protected void doInBackground() throws FtpException {
				items = loadSortedItems();
			}

			@Override
			protected void onPostExecute() {
				if (getError() instanceof FtpException) {
					handleConnectionLost();

					if (listener != null) {
						listener.onResult(false);
					}
				} else {
					onDirectoryLoaded(items, listener);
				}

				setBusy(false);
			}

		}.execute();
	}

	/**
	 * Marks the session active and shows the current path. When the site names a local directory,
	 * the local browser moves there; sync is disabled if that browser is missing, busy or can't
	 * reach the folder.
	 */
	final void onConnected() {
		connected = true;

		updateFilterIndicator();

		setRefreshEnabled(true);

		addRecentDirectory(getCurrentPath());

		if (!site.getLocalDirectory().equals("")) {
			final LocalBrowser localBrowser = findPage(1);

			if (localBrowser == null || localBrowser.checkBusy(false)) {
				disableSync();
			} else {
				localBrowser.navigateTo(site.getLocalDirectory(), new BooleanCallback() {

					@Override
					public void onResult(final boolean success) {
						if (!success) {
							disableSync();
						}
					}
				});
			}
		}
	}

	/**
	 * Resets the page to its disconnected look: refresh off, path button disabled with the not
	 * connected text, parent button off.
	 */
	private void onDisconnected() {
		connected = false;

		setRefreshEnabled(false);

		getPathButton().setText(AppUtils.getString(R.string.not_connected));
		getPathButton().setEnabled(false);

		updateFilterIndicator();

		getParentButton().setEnabled(false);
	}

	private String localSyncPath() {
		final LocalBrowser localBrowser = findPage(1);
		// Null when there is no local browser page.
		return localBrowser != null ? localBrowser.getCurrentPath() : null;
	}

	/**
	 * Sends quit on the captured connection; onPostExecute does not check getError, so
	 * disconnectSession runs even when quit fails.
	 */
	private void disconnect() {
		new BackgroundTask() {
			ProtocolClient connection;

			@Override
			protected void onPreExecute() {
				connection = engine;
				setBusy(true);
			}

			@Override
			protected void doInBackground() throws FtpException {
				connection.quit();
			}

			@Override
			protected void onPostExecute() {
				disconnectSession();

				setBusy(false);
			}

		}.execute();
	}

	/**
	 * Pastes the clipboard into the current remote directory, moving items for CUT and copying
	 * them otherwise. Items are removed from pending as they succeed, and at the end the clipboard
	 * keeps only what is left, so a failed or cancelled paste can be resumed with the remaining
	 * items.
	 */
	private void pasteItems() {
		new BackgroundTask() {
			ArrayList<DirectoryItem> pending;
			int index;
			int total;
			ProtocolClient connection;
			boolean cancelled;
			TransferProgressDialog progressDialog;
			String currentMessage;

			@Override
			protected void onPreExecute() {
				connection = engine;

				if (pending == null) {
					// A copy of the clipboard, so removing finished items does not change the
					// clipboard while the loop runs.
					pending = new ArrayList<>(getClipboardItems());
				}

				currentMessage = null;
				progressDialog = new TransferProgressDialog(AppUtils.getString(R.string.paste),
						"",
						null,
						null,
						new TransferProgressDialog.ProgressCancelListener() {

							@Override
							public void onCancel() {
								cancelled = true;
							}
						});
				showDialog(progressDialog);
			}

			@Override
			protected void doInBackground() throws TaskException {
				// The timer calls updateProgress on its own thread every PROGRESS_UPDATE_INTERVAL;
				// the extra call after the loop shows the final count, and finally stops the timer
				// on success or error.
				final Timer timer = new Timer();

				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						updateProgress();
					}
				}, ProtocolClient.PROGRESS_UPDATE_INTERVAL, ProtocolClient.PROGRESS_UPDATE_INTERVAL);

				try {
					copyPendingItems();

					updateProgress();
				} finally {
					timer.cancel();
				}
			}

			private void copyPendingItems() throws TaskException {
				final boolean cut = getClipboardMode().equals(ClipboardMode.CUT);

				index = 0;
				total = pending.size();

				for (final Iterator<DirectoryItem> iter = pending.iterator(); iter.hasNext();) {
					// Cancellation is checked before each item, so the item in progress always
					// finishes.
					if (cancelled) {
						throw new TaskException();
					}

					// Incremented before the message is built, so numbering starts at 1: with 3
					// items the second shows 2 of 3 and progress 2/3.
					index++;

					final DirectoryItem item = iter.next();

					currentMessage = AppUtils.getText(R.string.file_d_d_s, index, total, item.name());

					final String sourcePath = AppUtils.joinPath(getClipboardSourcePath(),
							item.name());

					final String targetPath = AppUtils.joinPath(getCurrentPath(), item.name());

					final boolean result;

					if (cut) {
						result = item.isFile()
								? connection.moveFile(sourcePath, targetPath)
								: connection.moveDirectory(sourcePath, targetPath);
					} else {
						result = item.isFile()
								? connection.copyFile(sourcePath, targetPath)
								: connection.copyDirectory(sourcePath, targetPath);
					}

					// A false result stops the whole paste; items already done stay removed from
					// pending.
					if (!result) {
						throw new TaskException(cut ? R.string.cannot_move_s_s : R.string.cannot_copy_s_s, sourcePath, targetPath);
					}

					iter.remove();

					// A moved directory drops its old cached subtree and history; the target's
					// parent listing, the current directory, is dropped in both cases. A moved
					// file drops its source parent's listing.
					if (item.isDirectory()) {
						if (cut) {
							invalidatePath(sourcePath);
						}

						forgetCachedPath(targetPath);
					} else {
						if (cut) {
							forgetDeletedFile(sourcePath);
						}

						forgetMovedPath(targetPath);
					}
				}
			}

			private void updateProgress() {
				progressDialog.update(currentMessage, null, (float) index / (float) total);
			}

			@Override
			protected void onPostExecute() {
				dismissDialog(progressDialog);

				// Keeps on the clipboard only the items that were not pasted.
				getClipboardItems().retainAll(pending);

				invalidateMenu();

				final TaskException error = getError();

				// Connection loss is handled first. A cancel ends without an error dialog even
				// though the loop threw, and other errors finish only after the user closes their
				// dialog.
				if (error instanceof FtpException) {
					handleConnectionLost();
				} else if (cancelled) {
					finishPaste();
				} else if (error != null) {
					showDialog(new MessageDialog(AppUtils.getString(R.string.error),
							error.getMessage(),
							null,
							AppUtils.getString(R.string.close),
							null,
							null,
							new ChoiceCallback() {

								@Override
								public void onChoice(final int which) {
									finishPaste();
								}
							}));
				} else {
					finishPaste();
				}
			}

			// After a cut the source directory's listing is stale, so it is removed from the cache
			// before the current directory is reloaded.
			private void finishPaste() {
				if (getClipboardMode().equals(ClipboardMode.CUT)) {
					getDirectoryCache().remove(getClipboardSourcePath());
				}

				refresh();
			}

		}.execute();
	}

	final void refresh() {
		loadDirectory(null);
	}

	/**
	 * Always lists the current path from the server; a null listing is returned unsorted as null.
	 */
	private DirectoryItem[] loadSortedItems() throws FtpException {
		final DirectoryItem[] items = listDirectory(getCurrentPath());

		if (items != null) {
			Arrays.sort(items, new DirectoryItemComparator());
		}

		return items;
	}

	/**
	 * Creates the folder, drops the cached listing of its parent, then reloads the current
	 * directory in the same background step. The listener learns the result through
	 * onDirectoryLoaded, or gets false after a connection loss or after the error dialog closes.
	 */
	private void makeDirectory(final String folder, final BooleanCallback listener) {
		new BackgroundTask() {
			ProtocolClient connection;
			DirectoryItem[] items;

			@Override
			protected void onPreExecute() {
				connection = engine;
				setBusy(true);
			}

			@Override
			protected void doInBackground() throws TaskException {
				if (!connection.makeDirectory(folder)) {
					throw new TaskException(R.string.cannot_create_remote_directory_s, folder);
				}

				forgetCachedPath(folder);

				items = loadSortedItems();
			}

			@Override
			protected void onPostExecute() {
				final TaskException error = getError();

				if (error instanceof FtpException) {
					handleConnectionLost();

					if (listener != null) {
						listener.onResult(false);
					}
				} else if (error == null) {
					onDirectoryLoaded(items, listener);
				} else {
					showDialog(new MessageDialog(AppUtils.getString(R.string.error),
							error.getMessage(),
							null,
							AppUtils.getString(R.string.close),
							null,
							null,
							new ChoiceCallback() {

								@Override
								public void onChoice(final int which) {
									if (listener != null) {
										listener.onResult(false);
									}
								}
							}));
				}

				setBusy(false);
			}

		}.execute();
	}

	/**
	 * The network check runs only when the setting asks for it and the host is not local. Retry
	 * calls connect again with the same arguments, so the check repeats before ConnectTask starts.
	 */
	private void connect(final Site connectingSite, final boolean reuseAuth) {
		if (App.getInstance().getSettings().checkNetworkBeforeConnect()
				&& !AppUtils.isLocalHost(connectingSite.getHost()) && AppUtils
				.getActiveNetworkType() == null) {
			showDialog(new MessageDialog(null,
					AppUtils.getString(R.string.no_network_connection),
					null,
					AppUtils.getString(R.string.retry),
					AppUtils.getString(R.string.cancel),
					null,
					new ChoiceCallback() {

						@Override
						public void onChoice(final int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								connect(connectingSite, reuseAuth);
							}
						}
					}));

			return;
		}

		new ConnectTask(this, connectingSite, reuseAuth).execute();
	}

	/**
	 * Shows the command dialog prefilled with the last command and its reply. After each reply the
	 * dialog opens again showing "command\nreply", trimmed, until the user leaves it.
	 */
	private void runCommand(final String result) {
		showDialog(new InputDialog(AppUtils.getString(R.string.send_command),
				result,
				null,
				null,
				AppUtils.getString(R.string.send),
				new InputListener() {

					@Override
					public boolean isValid(final InputDialog dialog) {
						final String text = dialog.getText();
						// Rejects empty text and text with leading or trailing whitespace.
						return !text.equals("") && text.trim().equals(text);
					}

					@Override
					public void onConfirm(final InputDialog dialog) {
						dialog.dismiss();
						final String input = dialog.getText();

						new BackgroundTask() {
							ProtocolClient connection;
							String command;
							String response;

							@Override
							protected void onPreExecute() {
								connection = engine;
								setBusy(true);
							}

							@Override
							protected void doInBackground() throws FtpException {
								command = input;
								response = connection.doUserCommand(input);
							}

							@Override
							protected void onPostExecute() {
								setBusy(false);

								// Any error here, not only FtpException, is handled as a lost
								// connection.
								if (getError() != null) {
									handleConnectionLost();
								} else {
									runCommand((command + "\n" + response).trim());
								}
							}
						}.execute();
					}
				}));
	}

	private void showOwnershipDialog(final DirectoryItem[] selectedItems) {
		showDialog(new OwnershipDialog(selectedItems, new OwnershipJob(this, selectedItems)));
	}

	/**
	 * With no engine this returns null and leaves the cache alone. refresh false serves a cached
	 * listing when one exists. storeInCache decides whether a fresh listing updates the cache: it is
	 * stored only when non-null and caching is on, and otherwise the old entry is removed so a
	 * stale listing cannot be served later.
	 */
	@Override
	protected DirectoryItem[] listDirectory(final String directory, final boolean refresh,
			final boolean storeInCache) throws FtpException {
		DirectoryItem[] items = null;

		if (engine != null) {
			if (!refresh && getDirectoryCache().containsKey(directory)) {
				items = getDirectoryCache().get(directory);
			} else {
				items = engine.listDirectory(directory, null);

				if (storeInCache) {
					if (items != null && App.getInstance().getSettings().getCacheRemoteDirectories()) {
						getDirectoryCache().put(directory, items);
					} else {
						getDirectoryCache().remove(directory);
					}
				}
			}
		}

		return items;
	}

	final DirectoryItem[] listDirectory(final String directory) throws FtpException {
		// Always lists from the server and updates the cache.
		return listDirectory(directory, true, true);
	}

	@Override
	protected void viewFile(final DirectoryItem item) {
		if (!canHandleIntent(item.name(), Intent.ACTION_VIEW)) {
			showOpenError(Intent.ACTION_VIEW, item.name());
			return;
		}

		openOrRedownload(item.name(), new LoadCallback() {

			@Override
			public void onReuse(final String localFile) {
				viewFileAt(localFile);
			}

			@Override
			public void onDownload(final String cacheDirectory, final String localFile) {
				download(cacheDirectory, new DirectoryItem[] {
						item
				}, FileOpenMode.VIEW, new TransferCallback() {

					@Override
					public void onResult(final boolean success) {
						if (success) {
							viewFileAt(localFile);
						} else {
							new File(localFile).delete();
						}
					}
				});
			}
		});
	}

	@Override
	protected int getTitleResId() {
		return R.string.remote;
	}

	@Override
	protected boolean isNavigationEnabled() {
		return isSessionActive() && super.isNavigationEnabled();
	}

	/**
	 * The parent button is off when there is no path or at the root separator.
	 */
	private void updateUpButton() {
		final String currentPath = getCurrentPath();
		getParentButton().setEnabled(currentPath != null && !currentPath.equals(File.separator));
	}

	/**
	 * Without sync only the remote side moves up. With sync the local browser must exist and be
	 * idle; a local root with no parent shows a message and neither side moves. Otherwise the
	 * local side moves first and busy is cleared whatever the remote result.
	 */
	@Override
	public void navigateUp() {
		if (checkBusy(true)) {
			return;
		}

		final String path = AppUtils.parentPath(getCurrentPath());

		if (site.getSynchronizedBrowsing()) {
			final LocalBrowser localBrowser = findPage(1);
			if (localBrowser == null || localBrowser.checkBusy(true)) {
				return;
			}

			final String localFolder = AppUtils.parentPath(localBrowser.getCurrentPath());
			if (localFolder == null) {
				showDialog(new MessageDialog(R.string.synchronized_browsing,
						R.string.sync_local_parent_folder_not_found));
			} else {
				setBusy(true);

				localBrowser.navigateTo(localFolder, new BooleanCallback() {

					@Override
					public void onResult(final boolean success) {
						if (success) {
							changeDirectory(path, new BooleanCallback() {

								@Override
								public void onResult(final boolean changed) {
									setBusy(false);
								}
							});
						} else {
							setBusy(false);
						}
					}
				});
			}
		} else {
			changeDirectory(path);
		}
	}

	// Local cache folder named after a hash of the site and the current remote path
	private String cacheDirectory() {
		// Fields are joined with tabs so they can't run together: host "ab" with user "c" and host
		// "a" with user "bc" give different keys.
		final String key = site.getProtocol().getName() + "\t"
				+ site.getHost() + "\t"
				+ site.getUser() + "\t"
				+ site.getPort() + "\t"
				+ getCurrentPath();

		final String name = Crypto.getFingerprint(key.getBytes(), "SHA-1", "");
		if (name == null) {
			// A missing fingerprint leaves no folder name, so this throws.
			throw new RuntimeException();
		}

		String cacheDirectory = AppUtils.joinPath(AppUtils.getCacheDirectory(),
				name.toLowerCase(Locale.US));

		// Creates the folder and any missing parents before the path is returned.
		new File(cacheDirectory).mkdirs();

		return cacheDirectory;
	}

	/**
	 * With a selection the context menu shows rename, view, edit and stream only for a single
	 * item, and view or edit only when it isn't already the default tap action. Without a
	 * selection the menu depends on the session: a live session hides reconnect, a dead one hides
	 * the session actions and names the site in the reconnect title when it has a name.
	 */
	@Override
	public void onCreateTabMenu(final Menu menu, final MenuInflater inflater) {
		if (getAdapter().hasSelection()) {
			inflater.inflate(R.menu.remote_context, menu);

			final String action = App.getInstance().getSettings().getDefaultFileAction();

			final DirectoryItem[] files = getAdapter().getSelectedItems();

			menu.findItem(R.id.remote_rename_item).setVisible(files.length == 1);
			menu.findItem(R.id.remote_view_item).setVisible(files.length == 1
					&& files[0].isFile()
					&& !action.equals(AppConstants.fileActionViewValue));
			menu.findItem(R.id.remote_edit_item).setVisible(files.length == 1
					&& files[0].isFile()
					&& !action.equals(AppConstants.fileActionEditValue));

			// Copy needs engine.canCopy, so the context menu assumes a connected engine.
			menu.findItem(R.id.remote_copy_item).setVisible(engine.canCopy()
					&& files.length > 0);
			menu.findItem(R.id.remote_permissions_item).setVisible(engine.canEditOwnerAndPermissions());
			menu.findItem(R.id.remote_ownership_item).setVisible(engine.canEditOwnerAndPermissions());
			menu.findItem(R.id.remote_stream_item).setVisible(files.length == 1
					&& files[0].isFile());
		} else {
			inflater.inflate(R.menu.remote, menu);

			if (isSessionActive()) {
				if (!canPaste()) {
					menu.findItem(R.id.remote_paste_item).setVisible(false);
					menu.findItem(R.id.remote_cancel_cut_copy_item).setVisible(false);
				}

				if (!supportsCommands()) {
					menu.findItem(R.id.remote_send_command_item).setVisible(false);
				}

				if (isEmpty()) {
					menu.findItem(R.id.remote_select_all_item).setVisible(false);
					menu.findItem(R.id.remote_search_item).setVisible(false);
				}

				menu.findItem(R.id.remote_reconnect_item).setVisible(false);
			} else {
				menu.findItem(R.id.remote_paste_item).setVisible(false);
				menu.findItem(R.id.remote_new_folder_item).setVisible(false);
				menu.findItem(R.id.remote_refresh_item).setVisible(false);
				menu.findItem(R.id.remote_select_all_item).setVisible(false);
				menu.findItem(R.id.remote_new_file_item).setVisible(false);
				menu.findItem(R.id.remote_search_item).setVisible(false);
				menu.findItem(R.id.remote_filter_item).setVisible(false);
				menu.findItem(R.id.remote_disconnect_item).setVisible(false);
				menu.findItem(R.id.remote_send_command_item).setVisible(false);

				if (hasSite()) {
					if (!site.getName().equals("")) {
						menu.findItem(R.id.remote_reconnect_item).setTitle(AppUtils.getText(
								R.string.reconnect_s,
								site.getName()));
					}
				} else {
					menu.findItem(R.id.remote_reconnect_item).setVisible(false);
				}

				menu.findItem(R.id.remote_compare_item).setVisible(false);
				menu.findItem(R.id.remote_cancel_cut_copy_item).setVisible(false);
			}
		}
	}

	@Override
	public void onMenuAction(final int id) {
		// Unknown ids fall through and do nothing.
		if (id == R.id.remote_paste_item) {
			pasteAction();
		} else if (id == R.id.remote_new_folder_item) {
			createFolder();
		} else if (id == R.id.remote_refresh_item) {
			onRefresh();
		} else if (id == R.id.remote_search_item) {
			searchAction();
		} else if (id == R.id.remote_select_all_item) {
			selectAllAction();
		} else if (id == R.id.remote_new_file_item) {
			createFile();
		} else if (id == R.id.remote_compare_item) {
			compareLocal();
		} else if (id == R.id.remote_filter_item) {
			showFilterDialog();
		} else if (id == R.id.remote_send_command_item) {
			sendCommand();
		} else if (id == R.id.remote_disconnect_item) {
			disconnectAction();
		} else if (id == R.id.remote_reconnect_item) {
			reconnectAction();
		} else if (id == R.id.remote_download_item) {
			downloadItems();
		} else if (id == R.id.remote_rename_item) {
			renameAction();
		} else if (id == R.id.remote_delete_item) {
			deleteItems();
		} else if (id == R.id.remote_cut_item) {
			cutItems();
		} else if (id == R.id.remote_copy_item) {
			copyItems();
		} else if (id == R.id.remote_size_item) {
			showSize();
		} else if (id == R.id.remote_ownership_item) {
			changeOwnership();
		} else if (id == R.id.remote_permissions_item) {
			changePermissions();
		} else if (id == R.id.remote_view_item) {
			viewItem();
		} else if (id == R.id.remote_edit_item) {
			editItem();
		} else if (id == R.id.remote_stream_item) {
			streamItem();
		} else if (id == R.id.remote_add_to_queue_item) {
			addToQueue();
		} else if (id == R.id.remote_cancel_cut_copy_item) {
			clearAndRefresh();
		} else if (id == R.id.remote_copy_url_item) {
			copyUrls();
		}
	}

	/**
	 * Most action handlers below return early while checkBusy(true) reports work in progress.
	 */
	private void pasteAction() {
		if (checkBusy(true)) {
			return;
		}
		pasteItems();
	}

	private void createFolder() {
		if (checkBusy(true)) {
			return;
		}

		// Same confirm-on-existing-name flow as rename; makeFolder dismisses the dialog and
		// creates the folder under the current path.
		showDialog(new InputDialog(AppUtils.getString(R.string.new_folder),
				null,
				null,
				AppUtils.getString(R.string.folder_name),
				AppUtils.getString(R.string.create),
				new InputListener() {

					@Override
					public boolean isValid(final InputDialog dialog) {
						return AppUtils.isValidName(dialog.getText());
					}

					@Override
					public void onConfirm(final InputDialog dialog) {
						if (getAdapter().containsName(dialog.getText())) {
							showDialog(new MessageDialog(null,
									AppUtils.getText(R.string.file_exists_s, dialog.getText()),
									null,
									AppUtils.getString(R.string.continue_),
									AppUtils.getString(R.string.cancel),
									null,
									new ChoiceCallback() {

										@Override
										public void onChoice(final int which) {
											if (which == DialogInterface.BUTTON_POSITIVE) {
												makeFolder(dialog);
											}
										}
									}));
						} else {
							makeFolder(dialog);
						}
					}

					void makeFolder(final InputDialog dialog) {
						dialog.dismiss();
						final String newFolder = AppUtils.joinPath(getCurrentPath(), dialog
								.getText());
						makeDirectory(newFolder, null);
					}
				}));
	}

	/**
	 * Creates the named file in the local cache directory and uploads it in NEW_FILE mode, after
	 * the same existing-name confirmation as createFolder.
	 */
	private void createFile() {
		if (checkBusy(true)) {
			return;
		}

		showDialog(new InputDialog(AppUtils.getString(R.string.new_file),
				null,
				null,
				AppUtils.getString(R.string.file_name),
				AppUtils.getString(R.string.create),
				new InputListener() {

					@Override
					public boolean isValid(final InputDialog dialog) {
						return AppUtils.isValidName(dialog.getText());
					}

					@Override
					public void onConfirm(final InputDialog dialog) {
						final String name = dialog.getText();

						if (getAdapter().containsName(name)) {
							showDialog(new MessageDialog(AppUtils.getString(R.string.file_exists),
									AppUtils.getText(R.string.file_exists_s, name),
									null,
									AppUtils.getString(R.string.continue_),
									AppUtils.getString(R.string.cancel),
									null,
									new ChoiceCallback() {

										@Override
										public void onChoice(final int which) {
											if (which == DialogInterface.BUTTON_POSITIVE) {
												dialog.dismiss();
												createLocalFile(name);
											}
										}
									}));
						} else {
							dialog.dismiss();
							createLocalFile(name);
						}
					}

				}));
	}

	private void compareLocal() {
		if (checkBusy(true)) {
			return;
		}
		final LocalBrowser browser = findPage(1);
		if (browser != null) {
			// Passes the local browser's adapter to selectChanged; nothing happens without a local
			// page.
			selectChanged(browser.getAdapter());
		}
	}

	private void disconnectAction() {
		if (checkBusy(true)) {
			return;
		}
		disconnect();
	}

	private void sendCommand() {
		if (checkBusy(true)) {
			return;
		}
		runCommand(null);
	}

	private void reconnectAction() {
		if (checkBusy(true)) {
			return;
		}
		reconnect();
	}

	private void downloadItems() {
		if (checkBusy(true)) {
			return;
		}
		downloadSelected(getAdapter().getSortedSelectedItems());
	}

	private void renameAction() {
		if (checkBusy(true)) {
			return;
		}
		// Uses the first selected item; the menu offers rename only when exactly one is selected.
		showRenameDialog(getAdapter().getSelectedItems()[0]);
	}

	private void deleteItems() {
		if (checkBusy(true)) {
			return;
		}

		final DirectoryItem[] items = getAdapter().getSortedSelectedItems();

		// One item gets the single-item text; more get the counted text.
		showDialog(new MessageDialog(AppUtils.getString(R.string.confirm),
				(items.length == 1
						? AppUtils.getString(R.string.confirm_delete_selected_item)
						: AppUtils.getText(R.string.confirm_delete_selected_items_d,
								items.length)),
				null,
				AppUtils.getString(R.string.delete),
				AppUtils.getString(R.string.cancel),
				null,
				new ChoiceCallback() {

					@Override
					public void onChoice(final int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							deleteRecursive(items);
						}
					}
				}));
	}

	private void searchAction() {
		if (checkBusy(true)) {
			return;
		}

		showDialog(new SearchFilterDialog(new SearchFilterDialog.SearchFilterListener() {

			@Override
			public void onFilterSelected(final SearchFilter filter) {
				// Posted so the search starts after the filter dialog's callback returns;
				// searchRemote checks busy again.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						searchRemote(filter);
					}
				});
			}
		}));
	}

	private void cutItems() {
		if (checkBusy(true)) {
			return;
		}
		cutSelected();
	}

	private void copyItems() {
		if (checkBusy(true)) {
			return;
		}
		copySelected();
	}

	private void selectAllAction() {
		getAdapter().selectAllVisible();
	}

	private void showSize() {
		if (checkBusy(true)) {
			return;
		}
		computeSize(getAdapter().getSortedSelectedItems());
	}

	private void changeOwnership() {
		if (checkBusy(true)) {
			return;
		}
		showOwnershipDialog(getAdapter().getSortedSelectedItems());
	}

	private void changePermissions() {
		if (checkBusy(true)) {
			return;
		}
		showPermissionsDialog(getAdapter().getSortedSelectedItems());
	}

	private void viewItem() {
		if (checkBusy(true)) {
			return;
		}
		viewFile(getAdapter().getSelectedItems()[0]);
	}

	private void editItem() {
		if (checkBusy(true)) {
			return;
		}
		editFile(getAdapter().getSelectedItems()[0]);
	}

	private void streamItem() {
		if (checkBusy(true)) {
			return;
		}
		streamFile(getAdapter().getSelectedItems()[0]);
	}

	private void addToQueue() {
		queueReplace();
	}

	private void copyUrls() {
		if (checkBusy(true)) {
			return;
		}

		// One URL per selected item, built by engine.buildUrl from its full remote path and
		// separated by newlines: items a and b in /x give the URLs of /x/a and /x/b on two lines.
		String urlList = "";
		final DirectoryItem[] files = getAdapter().getSortedSelectedItems();

		boolean first = true;
		for (final DirectoryItem item : files) {
			if (!first) {
				urlList += "\n";
			} else {
				first = false;
			}
			urlList += engine.buildUrl(AppUtils.joinPath(getCurrentPath(), item.name()));
		}

		AppUtils.copyToClipboard(urlList);

		AppUtils.showToastText(AppUtils.getQuantityText(R.plurals.urls_copied_d, files.length, files.length), Toast.LENGTH_SHORT);
	}

	public Site getSite() {
		return site;
	}

	public boolean isConnected() {
		// True as soon as an engine exists, even before onConnected; isSessionActive also needs
		// the connected flag.
		return engine != null;
	}

	public boolean isSessionActive() {
		return isConnected() && connected;
	}

	@Override
	protected boolean hasFilter() {
		return super.hasFilter() && isSessionActive();
	}

	public boolean hasSite() {
		return site != null;
	}

	public boolean supportsCommands() {
		// Needs a non-null engine.
		return engine.canSendRawCommand();
	}

	public boolean isSyncBrowsing() {
		return isSessionActive() && site.getSynchronizedBrowsing();
	}

	/**
	 * Turns the site's flag off and logs it; a second call finds the flag off and does nothing.
	 */
	public void disableSync() {
		if (isConnected() && site.getSynchronizedBrowsing()) {
			site.setSynchronizedBrowsing(false);
			logMessage(R.string.synchronized_browsing_disabled, -1);
		}
	}

	@Override
	public void showTips(final MainActivity activity, final SettingsManager tipManager) {
		super.showTips(activity, tipManager);
		showIconsTip(activity, tipManager);
	}

	@Override
	protected void onFileClicked(final DirectoryItem item) {
		if (checkBusy(true)) {
			return;
		}

		performDefaultAction(item);
	}

	@Override
	public void navigateTo(final String path) {
		if (checkBusy(true)) {
			return;
		}

		// A direct path change moves only the remote side, so sync is turned off first.
		disableSync();
		changeDirectory(path, null);
	}

	@Override
	protected void onRefresh() {
		if (checkBusy(true)) {
			return;
		}
		refresh();
	}

	/**
	 * Walks the tree from the directory current at start and feeds accepted items to the picker
	 * dialog. Once cancelled, the visitor returns true for each item without filtering; otherwise
	 * it returns dialog.pick's result for accepted items and false for rejected ones. Picking an
	 * item opens its directory and scrolls to it.
	 */
	private void searchRemote(final SearchFilter filter) {
		if (checkBusy(true)) {
			return;
		}

		new BackgroundTask() {
			String path;
			ItemPickerDialog dialog;
			boolean cancelled;

			@Override
			protected void onPreExecute() {
				path = getCurrentPath();
				dialog = new ItemPickerDialog(new ItemPickerDialog.PickerListener() {

							@Override
							public void onCancel() {
								cancelled = true;
							}

							@Override
							public void onPick(final NamedItem item) {
								setBusy(true);

								changeDirectory(item.getPath(), new BooleanCallback() {

									@Override
									public void onResult(final boolean success) {
										if (success) {
											scrollToItem(item.getItem().name());
										}

										setBusy(false);
									}
								});
							}
						});
				showDialog(dialog);
			}

			@Override
			protected void doInBackground() throws TaskException {
				traverseTree(path, new TreeVisitor() {

					@Override
					public boolean visit(final String path, final DirectoryItem item) {
						return cancelled ? true : (filter.accept(item)
								? dialog.pick(RemoteBrowser.this, new NamedItem(path, item))
								: false);
					}
				});
			}

			@Override
			protected void onPostExecute() {
				final TaskException error = getError();

				// On a lost connection the picker is closed; any other outcome, including other
				// errors, leaves it open and marks the search finished.
				if (error instanceof FtpException) {
					dismissDialog(dialog);
					handleConnectionLost();
				} else {
					dialog.onSearchFinished();
				}
			}

		}.execute();
	}

	/**
	 * Queues a download of the sorted selection from the current remote path into the local
	 * browser's current path, with the given conflict policy. Nothing is queued unless both the
	 * transfer page and the local page exist.
	 */
	private void queueTransfer(final FileConflictPolicy policy) {
		final TransferFragment transferList = findPage(3);

		final LocalBrowser localBrowser = findPage(1);
		if (localBrowser != null && transferList != null) {
			transferList.enqueue(TransferQueue.TransferType.DOWNLOAD,
					site,
					getCurrentPath(),
					localBrowser.getCurrentPath(),
					getAdapter().getSortedSelectedItems(),
					policy);
		}
	}

	private void queueReplace() {
		queueTransfer(FileConflictPolicy.REPLACE);
	}

	/**
	 * Depth limit for collectTree: the selected items are level 0, so an entry 30 levels below
	 * them throws.
	 */
	private static final int MAX_NESTING_LEVEL = 30;

	/**
	 * Builds a DirectoryNode tree under node by recursion. Cancellation is checked on every call.
	 * Files, and links when ignoreLinks is set, become leaves; any other entry is listed, allowing
	 * a cached listing and storing it when the tree-listing setting is on, and a null listing
	 * throws. Delete sets ignoreLinks so linked folders are removed as entries rather than
	 * entered; size does not.
	 */
	void collectTree(final String path, final DirectoryNode node, final DirectoryItem item,
			final boolean ignoreLinks, final CancelCheck check, final int nestingLevel)
			throws TaskException {
		if (!check.shouldContinue()) {
			throw new TaskException();
		}

		if (nestingLevel == MAX_NESTING_LEVEL) {
			throw new TaskException(R.string.nesting_level_too_deep_d, MAX_NESTING_LEVEL);
		}

		if (item.isFile() || (ignoreLinks && item.isLink())) {
			node.addItem(item);
			return;
		}

		final String subdir = AppUtils.joinPath(path, item.name());
		final DirectoryItem[] items = listDirectory(subdir, false,
				App.getInstance().getSettings().cacheTreeListings());

		if (items == null) {
			throw new TaskException(R.string.cannot_read_remote_directory_s, subdir);
		}

		final DirectoryNode subNode = node.addChild(item);

		for (final DirectoryItem element : items) {
			collectTree(subdir, subNode, element, ignoreLinks, check, nestingLevel + 1);
		}
	}

	/**
	 * Collects the tree of each selected item, then summarizes directory count, file count and
	 * total size. A cancel shows nothing, another error shows its message, and a lost connection
	 * goes to handleConnectionLost.
	 */
	private void computeSize(final DirectoryItem[] items) {
		new BackgroundTask() {
			DirectoryNode node;
			TransferProgressDialog dialog;
			boolean cancelled;

			@Override
			protected void onPreExecute() {
				dialog = new TransferProgressDialog(AppUtils.getString(R.string.size),
						AppUtils.getString(R.string.finding_files),
						null,
						null,
						new TransferProgressDialog.ProgressCancelListener() {

							@Override
							public void onCancel() {
								cancelled = true;
							}
						});
				showDialog(dialog);

				node = new DirectoryNode();
			}

			@Override
			protected void doInBackground() throws TaskException {
				for (final DirectoryItem item : items) {
					collectTree(getCurrentPath(), node, item, false, new CancelCheck() {

						@Override
						public boolean shouldContinue() {
							return !cancelled;
						}
					}, 0);
				}
			}

			@Override
			protected void onPostExecute() {
				dismissDialog(dialog);

				final TaskException error = getError();

				if (error instanceof FtpException) {
					handleConnectionLost();
				} else if (!cancelled) {
					if (error != null) {
						showDialog(new MessageDialog(R.string.error,
								error.getMessage()));
					} else {
						final DirectoryStats stats = DirectoryStats.summarize(node);

						showDialog(new MessageDialog(getAdapter().buildStatsText(stats
								.getDirCount(), stats.getTotalSize(), stats.getFileCount())));
					}
				}
			}

		}.execute();
	}

	/**
	 * Example: "/a/b.txt" drops the cached listing of "/a".
	 */
	private void removeCachedEntry(final String folder) {
		final String parentFolder = AppUtils.parentPath(folder);

		getDirectoryCache().remove(parentFolder);
	}

	/**
	 * Drops cached listings under the folder and history entries under it, so a removed or moved
	 * directory can't be reopened from stale data.
	 */
	final void invalidatePath(final String folder) {
		removeCachedPathsUnder(folder);
		removeHistoryUnder(folder);
	}

	/**
	 * Collects the whole tree once, counts its directories and files as total, then deletes
	 * children before their parent directory. deletedItems records entries already removed so they
	 * are not removed twice, and removed counts entries passed; finishDelete reloads only when
	 * that count is above zero.
	 */
	private void deleteRecursive(final DirectoryItem[] items) {
		new BackgroundTask() {
			ProtocolClient connection;

			final ArrayList<DirectoryItem> deletedItems = new ArrayList<>();
			boolean cancelled;
			DirectoryNode tree;

			long visited;
			long total;
			long removed;

			TransferProgressDialog progressDialog;
			String currentMessage;

			@Override
			protected void onPreExecute() {
				connection = engine;

				visited = 0;

				currentMessage = null;
				progressDialog = new TransferProgressDialog(AppUtils.getString(R.string.delete),
						AppUtils.getString(R.string.finding_files),
						null,
						null,
						new TransferProgressDialog.ProgressCancelListener() {

							@Override
							public void onCancel() {
								cancelled = true;
							}
						});
				showDialog(progressDialog);
			}

			@Override
			protected void doInBackground() throws TaskException {
				if (tree == null) {
					final DirectoryNode newTree = new DirectoryNode();

					for (final DirectoryItem item : items) {
						collectTree(getCurrentPath(), newTree, item, true, new CancelCheck() {

							@Override
							public boolean shouldContinue() {
								return !cancelled;
							}
						}, 0);
					}

					tree = newTree;

					final DirectoryStats stats = DirectoryStats.summarize(tree);
					total = stats.getDirCount() + stats.getFileCount();
				}

				final Timer timer = new Timer();

				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						updateProgress();
					}
				}, ProtocolClient.PROGRESS_UPDATE_INTERVAL, ProtocolClient.PROGRESS_UPDATE_INTERVAL);

				try {
					deleteTree(getCurrentPath(), tree);

					updateProgress();
				} finally {
					timer.cancel();
				}
			}

			void deleteTree(final String remoteRootPath, final DirectoryNode rootNode)
					throws TaskException {
				for (final DirectoryItem item : rootNode.getChildren()) {
					if (cancelled) {
						throw new TaskException();
					}

					final String itemPath = AppUtils.joinPath(remoteRootPath, item.name());

					// A DirectoryNode is emptied first and removed with removeDirectory; any other
					// entry goes through removeFile, and one that still reports isDirectory also
					// has its cached subtree dropped.
					final boolean isFolderNode = item instanceof DirectoryNode;

					if (isFolderNode) {
						deleteTree(itemPath, (DirectoryNode) item);

						if (cancelled) {
							throw new TaskException();
						}
					}

					visited++;

					// Shows a running count over total, e.g. 3 of 10, with the path relative to
					// the listing.
					currentMessage = AppUtils.getText(R.string.file_d_d_s, visited, total, relativePath(itemPath));

					if (!deletedItems.contains(item)) {
						if (isFolderNode) {
							if (!connection.removeDirectory(itemPath)) {
								throw new TaskException(R.string.cannot_delete_s,
										relativePath(itemPath));
							}

							invalidatePath(itemPath);
						} else {
							if (!connection.removeFile(itemPath)) {
								throw new TaskException(R.string.cannot_delete_s,
										relativePath(itemPath));
							}

							if (item.isDirectory()) {
								invalidatePath(itemPath);
							} else {
								forgetDeletedFile(itemPath);
							}
						}

						deletedItems.add(item);
					}

					removed++;
				}

				if (cancelled) {
					throw new TaskException();
				}
			}

			private void updateProgress() {
				progressDialog.update(currentMessage, null, (float) visited / (float) total);
			}

			@Override
			protected void onPostExecute() {
				dismissDialog(progressDialog);

				final TaskException error = getError();

				// Same order as paste: lost connection, then a silent finish on cancel, then other
				// errors after their dialog closes.
				if (error instanceof FtpException) {
					handleConnectionLost();
				} else if (cancelled) {
					finishDelete();
				} else if (error != null) {
					showDialog(new MessageDialog(AppUtils.getString(R.string.error),
							error.getMessage(),
							null,
							AppUtils.getString(R.string.close),
							null,
							null,
							new ChoiceCallback() {

								@Override
								public void onChoice(final int which) {
									finishDelete();
								}
							}));
				} else {
					finishDelete();
				}
			}

			private void finishDelete() {
				if (removed > 0) {
					refresh();
				}
			}
		}.execute();
	}

	/**
	 * A cached path switches at once without a server call. Otherwise the server must accept the
	 * directory change; a refusal shows an error and the listener gets false. On success the
	 * listener gets the result of onDirectoryLoaded.
	 */
	public void changeDirectory(final String path, final BooleanCallback listener) {
		if (isCached(path)) {
			addRecentDirectory(path);
			refreshCachedListing();

			if (listener != null) {
				listener.onResult(true);
			}
		} else {
			new BackgroundTask() {
				ProtocolClient connection;
				DirectoryItem[] items;

				@Override
				protected void onPreExecute() {
					connection = engine;
					setBusy(true);
				}

				@Override
				protected void doInBackground() throws TaskException {
					if (!connection.changeDirectory(path)) {
						throw new TaskException();
					}

					// Must come before loadSortedItems, which lists getCurrentPath(). This sets
					// that path. The UI part goes through runWithActivity.
					addRecentDirectory(path);

					items = loadSortedItems();
				}

				@Override
				protected void onPostExecute() {
					final TaskException error = getError();

					if (error instanceof FtpException) {
						handleConnectionLost();

						if (listener != null) {
							listener.onResult(false);
						}
					} else if (error == null) {
						onDirectoryLoaded(items, new BooleanCallback() {

							@Override
							public void onResult(final boolean success) {
								if (listener != null) {
									listener.onResult(success);
								}
							}
						});
					} else {
						showDialog(new MessageDialog(R.string.error,
								String.format(AppUtils.getString(R.string
										.cannot_cwd_remote_s), path)));

						if (listener != null) {
							listener.onResult(false);
						}
					}

					setBusy(false);
				}

			}.execute();
		}
	}

	@Override
	protected void restoreState(final Bundle savedState) {
		if (savedState != null) {
			// Restores the site and the saved selection from the bundle, if any.
			site = (Site) savedState.getParcelable("site");

			final Parcelable[] selectedItemParcels = savedState.getParcelableArray(
					"selectedItems");
			if (selectedItemParcels != null) {
				// getParcelableArray returns a Parcelable[], which can't be cast to
				// DirectoryItem[] as a whole, so each element is cast on its own.
				selectedItems = new DirectoryItem[selectedItemParcels.length];
				for (int i = 0; i < selectedItems.length; i++) {
					selectedItems[i] = (DirectoryItem) selectedItemParcels[i];
				}
			}
			selectedItemsDirectory = savedState.getString("selectedItemsDirectory");
		}

		// An active session shows the site's stored remote directory; otherwise the page shows the
		// disconnected state.
		if (isSessionActive()) {
			updateUpButton();
			setCurrentPath(site.getRemoteDirectory());
			getPathButton().setText(getCurrentPath());
		} else {
			onDisconnected();
		}

		updateSwipeAndMenu();
	}

	/**
	 * Nulls engine first so isConnected is false at once, then closes the old connection on a new
	 * thread because network work is not allowed on the main thread. The selection and current
	 * path are saved for a later reconnect, and the local directory is kept only while sync is on.
	 * A second call finds no engine and does nothing.
	 */
	public void disconnectSession() {
		if (isConnected()) {
			final ProtocolClient connection = engine;

			engine = null;

			new Thread(new Runnable() {

				@Override
				public void run() {
					connection.close();
				}
			}).start();

			final String path = getCurrentPath();

			if (getAdapter().hasSelection()) {
				selectedItemsDirectory = path;
				selectedItems = getAdapter().getSelectedItems();
			}

			getAdapter().clear();

			if (site != null) {
				site.setLocalDirectory(site.getSynchronizedBrowsing() ? localSyncPath() : "");

				if (path != null) {
					site.setRemoteDirectory(path);
				}
			}

			setCurrentPath(null);
			invalidateMenu();

			onDisconnected();
		}
	}

	public String resolveLocalPath(final String path) {
		final String localPath = localSyncPath();
		// Relative to the local browser's path; unchanged when there is no local page.
		return localPath != null ? AppUtils.relativePath(localPath, path) : path;
	}

	/**
	 * Stores the same site fields disconnectSession writes, then the site, the selection and the
	 * directory it belongs to.
	 */
	@Override
	public void onSaveState(final Bundle outState) {
		super.onSaveState(outState);

		if (site != null) {
			site.setLocalDirectory(site.getSynchronizedBrowsing() ? localSyncPath() : "");

			final String path = getCurrentPath();
			if (path != null) {
				site.setRemoteDirectory(path);
			}

			outState.putParcelable("site", site);
			outState.putParcelableArray("selectedItems", getAdapter().getSelectedItems());
			outState.putString("selectedItemsDirectory", path);
		}
	}

	/**
	 * Clears all per-site state, scroll positions, clipboard, history, cache, filter and saved
	 * selection, before connecting with reuseAuth true.
	 */
	public void connectTo(final Site connectingSite) {
		site = null;

		getScrollPositions().clear();
		getClipboardItems().clear();
		getHistory().clear();
		getDirectoryCache().clear();
		getAdapter().setFilter((BrowserFilter) null);

		selectedItemsDirectory = null;
		selectedItems = null;

		connect(connectingSite, true);
	}

	/**
	 * Used by synchronized browsing: creates the folder under the current path, then reloads the
	 * listing once more before reporting success; failure reports false.
	 */
	public void createDirectory(final String name, final BooleanCallback listener) {
		makeDirectory(AppUtils.joinPath(getCurrentPath(), name), new BooleanCallback() {

			@Override
			public void onResult(final boolean success) {
				if (success) {
					loadDirectory(listener);
				} else {
					if (listener != null) {
						listener.onResult(false);
					}
				}
			}
		});
	}

	/**
	 * Applies the saved selection only when it belongs to the directory now shown, then clears it
	 * either way so it is used at most once.
	 */
	final void restoreSelection() {
		if (selectedItems != null && selectedItemsDirectory != null
				&& selectedItemsDirectory.equals(getCurrentPath())) {
			getAdapter().setSelectedItems(selectedItems, true);
		}

		selectedItems = null;
		selectedItemsDirectory = null;
	}

	private void createLocalFile(final String name) {
		final String cacheDirectory = cacheDirectory();

		final String path = AppUtils.joinPath(cacheDirectory, name);
		// uploadFile goes on only if the file can then be found locally. Otherwise nothing more
		// happens.
		if (!AppUtils.isWritable(path)) {
			showDialog(new MessageDialog(R.string.error, R.string.cannot_create_file));
			return;
		}

		uploadFile(path, FileOpenMode.NEW_FILE);
	}

	private void uploadFile(final String path, final FileOpenMode openMode) {
		// A null time accepts any existing file, so only a missing local file stops the upload.
		final DirectoryItem item = findItemIfNewer(path, null);
		if (item != null) {
			uploadItem(path, item, openMode);
		}
	}

	private void download(final String localDirectory,
			final DirectoryItem[] selection, final FileOpenMode openMode,
			final TransferCallback listener) {
		new DownloadTask(this, openMode, listener, localDirectory, selection).execute();
	}

	/**
	 * Reports whether a download finished successfully.
	 */
	interface TransferCallback {

		void onResult(boolean success);
	}

	public void upload(final String localDirectory, final DirectoryItem[] selection,
			final FileOpenMode openMode) {
		new UploadTask(this, selection, localDirectory, openMode).execute();
	}

	private void uploadItem(final String path, final DirectoryItem item,
			final FileOpenMode openMode) {
		// The local file's parent directory is the source directory, with the one item as the
		// selection.
		upload(AppUtils.parentPath(path), new DirectoryItem[] {
				item
		}, openMode);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs when the page resumes, typically after the external editor returns, to offer
		// uploading the edited file.
		if (pendingEditPath != null) {
			promptUploadEditedFile();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The session does not outlive the page's view.
		disconnectSession();
	}

	/**
	 * Turning the cache on drops all stored listings and reloads an active session; turning it off
	 * only redraws the list.
	 */
	public void onCacheChanged(final boolean isEnabled) {
		if (isEnabled) {
			getDirectoryCache().clear();

			if (isSessionActive()) {
				refresh();
			}
		} else {
			getAdapter().notifyDataSetChanged();
		}
	}

	final void showTransferStats(final long size, final long transferredSize, final long fileCount) {
		// With both sizes positive the message gains a fourth value, AppUtils.permille of
		// transferred over total size passed through formatSize; otherwise it has only the size
		// and file count. The count is cast to int for the plural lookup.
		if (transferredSize > 0 && size > 0) {
			logMessage(R.string.transfer_stats_s_d_s_s,
					AppUtils.formatSize(transferredSize),
					fileCount,
					AppUtils.getQuantityText(R.plurals.files, (int) fileCount),
					AppUtils.formatSize(AppUtils.permille(transferredSize, size)));
		} else {
			logMessage(R.string.transfer_stats_s_d_s,
					AppUtils.formatSize(transferredSize),
					fileCount,
					AppUtils.getQuantityText(R.plurals.files, (int) fileCount));
		}
	}
}
