package com.melvenia.ftpclientlibrary;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/** Abstract class that manages the logic for browsing a host's directories, either remote or local. */
public abstract class AbstractBrowserFragment extends ProgressFragment {

	/** The directory items are showed with an adapter. */
	private BrowserAdapter         adapter;
	/** Stores directory contents so they don't have to be listed again. */
	private HashMap<String, DirectoryItem[]> directoryCache;
	/** Saved scroll positions, by path. */
	private HashMap<String, ScrollPosition>  scrollPositions;
	/** Specifies whether the clipboard items are copied or moved. */
	private ClipboardMode          clipboardMode;
	/**
	 * Specifies the path where the current clipboard was invoked.
	 * This is checked against the current path while the clipboard is active,
	 * to prevent operations taking place within the same directory.
	 */
	private String                 clipboardSourcePath;
	/** List of items that should be copied or moved somewhere else. */
	private ArrayList<DirectoryItem> clipboardItems;
	private SwipeRefreshLayout swipeRefresh;
	private BrowserListView    listView;
	private Button             pathButton;
	private ImageView          filterIndicator;
	/** Save directories so they can be revisited from the browser history dialog. */
	private ArrayList<String>  history;
	/** The folder button that can move one step towards root "/". */
	private ImageButton        parentButton;

	/** Get list view adapter, mainly used for other fragments to query for data. */
	public final BrowserAdapter getAdapter() {
		return adapter;
	}

	protected final HashMap<String, DirectoryItem[]> getDirectoryCache() {
		return directoryCache;
	}

	/**
	 * Get current path of the directory list view.
	 *
	 * @return String
	 */
	public final String getCurrentPath() {
		return currentPath;
	}

	/**
	 * The path currently shown. Usually holds FTP server paths or local device paths.
	 */
	private String currentPath;

	/** This is a convenience method to check if the list is filtered. */
	protected boolean hasFilter() {
		return getAdapter().getFilter() != null;
	}

	/** This is a convenience method to check if the current view can be refreshed. */
	protected boolean isNavigationEnabled() {
		return !getAdapter().hasSelection();
	}

	/** A tap by the user: hides a shown tip so the next one can come. */
	final void onUserAction() {
		final MainActivity activity = getMainActivity();
		if (activity != null) {
			activity.notifyUserInteraction();
		}
	}

	protected enum ClipboardMode {
		COPY, CUT
	}

	/** Sets the mode of action to either copy or move files. */
	protected final void setClipboardMode(ClipboardMode clipboardMode) {
		this.clipboardMode = clipboardMode;
		// The source path is captured at copy or cut time. canPaste compares later destinations
		// against it, so it must not be updated when the user navigates elsewhere.
		clipboardSourcePath = getCurrentPath();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new BrowserAdapter(this);
		directoryCache  = new HashMap<>();
		scrollPositions = new HashMap<>();
		clipboardItems  = new ArrayList<>();

		if (savedInstanceState != null) {
			final BrowserFilter filter = savedInstanceState.getParcelable("filter");
			if (filter != null) {
				adapter.setFilter(filter);
			}

			// If there is no saved state, or the saved state has no history key, history is left
			// null here and replaced just below.
			history = savedInstanceState.getStringArrayList("history");
		}

		// After onCreate, history is never null, whether this is a fresh start or a restore.
		if (history == null) {
			history = new ArrayList<>();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Apply any language currently saved in the preferences
		AppUtils.applyLocale(getActivity());

		final View view = inflater.inflate(R.layout.browser, container, false);

		// Initialize and assign swipe to refresh layout
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The swipe indicator is turned off at once. Showing the refresh itself is left to
				// onRefresh.
				swipeRefresh.setRefreshing(false);
				AbstractBrowserFragment.this.onRefresh();
			}
		});
		// Swipe starts enabled only if nothing is selected and the user setting allows it.
		updateSwipe();

		// Assign adapter used with list view
		listView = (BrowserListView) view.findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				onUserAction();
				final DirectoryItem item = adapter.getItemAt(position);
				// The first long-click starts a selection. Later long-clicks select or deselect a
				// range instead of toggling one item.
				if (adapter.hasSelection()) {
					adapter.selectRange(item);
				} else {
					adapter.select(item);
				}
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				onUserAction();
				// Taps are ignored until a path has been set.
				if (getCurrentPath() != null) {
					final DirectoryItem item = adapter.getItemAt(position);
					// While a selection exists, a tap toggles the item instead of opening it.
					if (adapter.hasSelection()) {
						adapter.toggleSelection(item);
					} else if (item.isDirectory()) {
						onDirectoryClicked(item);
					} else {
						onFileClicked(item);
					}
				}
			}
		});

		// Assign button to navigate from history
		pathButton = (Button) view.findViewById(R.id.pathButton);
		pathButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onUserAction();
				if (!checkBusy(true)) {
					showDialog(new HistoryDialog(history, new HistoryDialog.Listener() {
						@Override
						public void onPathSelected(String path) {
							navigateTo(path);
						}
					}));
				}
			}
		});
		updatePathStyle();

		// Used for indicating to the user that the browser is filtered
		filterIndicator = (ImageView) view.findViewById(R.id.filter_indicator_image_view);
		updateFilterIndicator();

		// Assign button to navigate one step toward root
		parentButton = (ImageButton) view.findViewById(R.id.parentFolderButton);
		parentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onUserAction();
				if (getCurrentPath() != null) {
					navigateUp();
				}
			}
		});
		updateParentButton();

		// Assign menu for long-click functionality
		AppUtils.setLongClickHint(pathButton,   R.string.path);
		AppUtils.setLongClickHint(parentButton, R.string.parent_folder);

		// Restore view specific state, like scroll position
		restoreState(savedInstanceState);

		return view;
	}

	/** Handles the back key: clears the selection or navigates to the parent folder. */
	@Override
	public boolean handleBackPress() {
		// Order matters: a selection is cleared before any navigation. False is returned only when
		// neither applies, so the caller can handle back itself.
		boolean handled = true;
		if (adapter.hasSelection()) {
			adapter.deselectAll();
		} else if (App.getInstance().getSettings().getBackNavUp() && isParentEnabled()) {
			// This goes through performClick, so back navigation shares the parent button's
			// null-path guard and user-action handling.
			clickParentButton();
		} else {
			handled = false;
		}
		return handled;
	}

	/** Puts the selected items in the clipboard for copying. */
	protected final void copySelected() {
		setClipboard(adapter.getSelectedItems(), ClipboardMode.COPY);
		AppUtils.showToastText(AppUtils.getQuantityText(R.plurals.items_copied_d, getClipboardItems().size(),
				getClipboardItems().size()), Toast.LENGTH_SHORT);
	}

	/** Puts the selected items in the clipboard for moving. */
	protected final void cutSelected() {
		setClipboard(adapter.getSelectedItems(), ClipboardMode.CUT);
		AppUtils.showToastText(AppUtils.getQuantityText(R.plurals.items_cut_d, getClipboardItems().size(),
				getClipboardItems().size()), Toast.LENGTH_SHORT);
	}

	public final boolean isParentEnabled() {
		return parentButton.isEnabled();
	}

	/**
	 * Check if the current clipboard items have been set and can be pasted here. Does
	 * not clear the clipboard, that must always be done manually.
	 *
	 * @see #clearClipboard()
	 */
	public final boolean canPaste() {
		// Pasting is refused for an empty clipboard, for a clipboard never set (null source path),
		// or for the same directory it was taken from.
		if (0 == clipboardItems.size() || null == clipboardSourcePath
				|| clipboardSourcePath.equals(getCurrentPath())) {
			return false;
		}

		// When using ClipboardMode.CUT, check that paste directory is not a sub directory of cut
		if (!clipboardMode.equals(ClipboardMode.COPY)) {
			final String currentPath = getCurrentPath();
			for (DirectoryItem item : clipboardItems) {
				// To make sure not to move a directory into itself, we have to ensure that
				// destination + "/" does not start with source + "/" as this would trigger
				// false positives. For example /var/www/cde/ vs /var/www/cde_appendix/
				final String sourcePath = AppUtils.joinPath(clipboardSourcePath, item.name());

				// Example: cutting /var/www/cde gives "/var/www/cde/". Pasting into
				// /var/www/cde/sub ("/var/www/cde/sub/") or into /var/www/cde itself is refused.
				// Pasting into /var/www/cde_appendix is allowed.
				final String destinationDirectory = currentPath + File.separator;
				final String sourceDirectory      = sourcePath + File.separator;

				if (destinationDirectory.startsWith(sourceDirectory)) {
					return false;
				}
			}
		}

		return true;
	}

	/** Gets the current clipboard mode. */
	protected final ClipboardMode getClipboardMode() {
		return clipboardMode;
	}

	/** Gets the items stored in the clipboard. */
	protected final ArrayList<DirectoryItem> getClipboardItems() {
		return clipboardItems;
	}

	/** Gets the path where the clipboard was initiated. */
	protected final String getClipboardSourcePath() {
		return clipboardSourcePath;
	}

	/** Adds items to the clipboard and allows a future paste operation. */
	private void setClipboard(DirectoryItem[] directoryItems, ClipboardMode clipboardMode) {
		setClipboardMode(clipboardMode);

		// A new copy or cut replaces the earlier clipboard contents instead of adding to them.
		getClipboardItems().clear();

		Collections.addAll(getClipboardItems(), directoryItems);

		// Refresh the menu after copy/cut so the paste icon can be enabled
		invalidateMenu();
	}

	/** Selects the items that are missing from the other adapter or differ from its items of the same name. */
	public final void selectChanged(BrowserAdapter other) {
		final ArrayList<DirectoryItem> changed = new ArrayList<>();
		// Modified times count only when the fragment at tab 2 is a RemoteBrowser whose
		// site enables it. Otherwise only presence and size are compared.
		final RemoteBrowser remote = findPage(2);
		final boolean compareModifiedTime = remote != null && remote.getSite().getPreserveFileModificationTime();

		for (DirectoryItem item : adapter.getAllItems()) {
			final DirectoryItem otherItem = other.findByName(item.name());
			// An item is selected if the other side has no item of that name. For two files, it is
			// also selected if the sizes differ, for example 100 versus 120. Directories present
			// on both sides are never selected, and a null size or time on this side skips that
			// comparison.
			if (otherItem == null
					|| item.isFile() && otherItem.isFile() && item.size() != null
						&& !item.size().equals(otherItem.size())
					|| compareModifiedTime && item.isFile() && otherItem.isFile() && item.modifiedTime() != null
						&& !item.modifiedTime().equals(otherItem.modifiedTime())) {
				changed.add(item);
			}
		}

		adapter.setSelectedItems(changed.toArray(new DirectoryItem[changed.size()]), false);
		AppUtils.showToastText(AppUtils.getQuantityText(R.plurals.items_selected_d, changed.size(),
				changed.size()), Toast.LENGTH_SHORT);
	}

	protected final HashMap<String, ScrollPosition> getScrollPositions() {
		return scrollPositions;
	}

	protected final ImageButton getParentButton() {
		return parentButton;
	}

	protected final void clearAndRefresh() {
		if (!checkBusy(true)) {
			// The menu is invalidated so the paste action reflects the emptied clipboard.
			clearClipboard();
			invalidateMenu();
		}
	}

	/** Called when a non-directory item is clicked. */
	protected abstract void onFileClicked(DirectoryItem directoryItem);

	protected final void showFilterDialog() {
		if (!checkBusy(true)) {
			showDialog(new FilterDialog(getAdapter().getFilter(), new FilterDialog.Listener() {
				@Override
				public void onFilterSelected(BrowserFilter browserFilter) {
					adapter.setFilter(browserFilter);
					updateFilterIndicator();
					invalidateMenu();
				}
			}));
		}
	}

	/** Called when the user swipes to refresh. */
	protected abstract void onRefresh();

	public final void updateSwipeAndMenu() {
		updateSwipe();
		invalidateMenu();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Update the list view in order to apply any new settings
		adapter.sort();
		updateParentButton();
		updatePathStyle();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected final void restoreScroll() {
		// The position is applied now and again after layout. The first call alone can be lost
		// before the new rows exist.
		final ScrollPosition position = scrollPositions.get(getCurrentPath());
		if (position != null) {
			listView.setScrollPosition(position);
		} else {
			// First scroll to item at the very top
			listView.setSelectionFromTop(0, 0);
		}

		// Do it again once the list has been laid out
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				// A saved position is used once and then dropped, so a later visit without
				// saveScroll starts at the top.
				if (position != null) {
					listView.setScrollPosition(position);

					// Clear the scroll position from memory
					scrollPositions.remove(getCurrentPath());
				} else {
					// Make sure the list is scrolled all the way up
					listView.setSelectionFromTop(0, 0);
				}
			}
		});
	}

	protected final void saveScroll() {
		final ScrollPosition scrollPosition = listView.getScrollPosition();

		// This replaces any earlier position saved for the same path.
		scrollPositions.put(getCurrentPath(), scrollPosition);
	}

	/** Sets or disables the swipe-to-refresh ability in the list view. */
	protected final void setRefreshEnabled(boolean enable) {
		// Never enable swipe to refresh if disabled by user preferences
		enable = enable && App.getInstance().getSettings().isSwipeRefreshEnabled();

		swipeRefresh.setEnabled(enable);
	}

	public final void updateSwipe() {
		// Swipe refresh is disabled while items are selected.
		setRefreshEnabled(isNavigationEnabled());
	}

	/** Get the button used for path navigation. */
	protected Button getPathButton() {
		return pathButton;
	}

	/** Shows the given items in the list and restores the scroll position. */
	protected final void setItems(DirectoryItem[] items) {
		adapter.setItems(items);

		ViewCompat.jumpDrawablesToCurrentState(listView);

		// The scroll is restored only after the new items are in the adapter, so the position
		// applies to this listing.
		restoreScroll();

		// Show scrollbars to see if there's more stuff to scroll
		listView.awakenScrollBars();

		if (getUserVisibleHint()) {
			invalidateMenu();
		}
	}

	/**
	 * Lists the contents of a directory.
	 */
	protected abstract DirectoryItem[] listDirectory(String path, boolean ignoreCache, boolean storeInCache) throws FtpException;

	/** Helper method to view a file by joining the path and item name. */
	protected void viewFile(DirectoryItem directoryItem) {
		viewFileAt(AppUtils.joinPath(getCurrentPath(), directoryItem.name()));
	}

	public final void updateAdapter() {
		updatePathStyle();
		getAdapter().notifyDataSetChanged();
	}

	/** This is the most basic method to navigate to a specific path without any side effects. */
	public abstract void navigateTo(String path);

	public void clickParentButton() {
		parentButton.performClick();
	}

	/** Moves one step toward the root. */
	public abstract void navigateUp();

	/** Checks if the adapter has a directory with the given name. */
	protected final boolean hasDirectoryNamed(String target) {
		// Only directories match. A file with the same name is not counted.
		return getAdapter().containsNameAndType(target, DirectoryItem.ItemKind.DIRECTORY);
	}

	/** Restores view specific state, like the scroll position. */
	protected abstract void restoreState(Bundle savedInstanceState);

	/** Called when a directory item is clicked. */
	public abstract void onDirectoryClicked(DirectoryItem directoryItem);

	public boolean isEmpty() {
		return adapter.getCount() == 0;
	}

	public final void updateParentButton() {
		// Hiding changes visibility only. onBackPressed checks isEnabled, and clickParentButton
		// still goes through performClick while the button is gone.
		parentButton.setVisibility(App.getInstance().getSettings().getBackNavUp() ? View.GONE : View.VISIBLE);
	}

	/** Shows a message that no preview is available for the item. */
	public void onIconLongClick(DirectoryItem item) {
		if (!checkBusy(true)) {
			showDialog(new MessageDialog(R.string.no_preview_available));
		}
	}

	/** Scroll to an item if it exists in the adapter. */
	protected void scrollToItem(String basename) {
		final Integer index = adapter.indexOfName(basename);
		// A null index means no item has that name. Then nothing is scrolled or selected.
		if (index != null) {
			listView.smoothScrollToPosition(index);
			// Select the item to give a clue what is being looked for
			getAdapter().selectAt(index);
		}
	}

	@Override
	public void showTips(MainActivity activity, SettingsManager manager) {
		showIconsTip(activity, manager);
		showUpDirTip(activity, manager);
	}

	/** Shows a tip box for directory icons. */
	private boolean showIconsTip(final MainActivity mainActivity, SettingsManager manager) {
		final String      key  = AppUtils.getString(R.string.tip_icons);
		final boolean shown = manager.isTipShown(key);

		if (!shown) {
			mainActivity.showTip(new ShowcaseTarget() {
				@Override
				public View getView() {
					View targetView = null;

					// Always check to see if we should abandon the tip box
					if (!isResumed() || isHidden() || !isActiveTab() || adapter.hasSelection()) {
						return null;
					}

					// The tip targets the icon of the first visible row. An empty list gives null,
					// so no tip is shown.
					final View child = listView.getChildAt(0);
					if (child != null) {
						targetView = child.findViewById(R.id.image_view);
					}

					return targetView;
				}
			}, key, R.string.tip_icons_text, 500);

			return true;
		}

		return false;
	}

	/** Shows a tip box for the parent directory button inside the current page. */
	private boolean showUpDirTip(MainActivity mainActivity, SettingsManager manager) {
		final String      key  = AppUtils.getString(R.string.tip_up_dir);
		final boolean shown = manager.isTipShown(key);

		if (!shown) {
			mainActivity.showTip(new ShowcaseTarget() {
				@Override
				public View getView() {
					View targetView = null;

					if (!isResumed() || isHidden() || !isActiveTab()) {
						return null;
					}

					// The tip is skipped while back-button navigation hides the parent button.
					if (parentButton.isEnabled() && parentButton.getVisibility() == View.VISIBLE) {
						targetView = parentButton;
					}

					return targetView;
				}
			}, key, R.string.tip_up_dir_text, 500);

			return true;
		}

		return false;
	}

	protected interface BooleanCallback {
		void onResult(boolean result);
	}

	/** Remove all items in the clipboard. */
	protected void clearClipboard() {
		clipboardItems.clear();
	}

	protected final void openForEdit(final String path, final Completion completion) {
		openWithIntent(path, Intent.ACTION_EDIT, completion);
	}

	/** Removes all paths under path, like when a directory has been deleted or overwritten. */
	private void removeRelatedPaths(Iterator<String> iterator, String path) {
		// Never remove entries under the root
		if (null != path && !path.equals("/")) {
			// We should always have a trailing slash for safety reasons,
			// think /home/www/common/ and /home/www/common.bak/
			final String parentPath = AppUtils.withTrailingSlash(path);

			while (iterator.hasNext()) {
				final String key = iterator.next();

				// Example: for /home/www/common, that key and /home/www/common/x are removed, and
				// /home/www/common.bak is kept.
				if (key.equals(path) || key.startsWith(parentPath)) {
					iterator.remove();
				}
			}
		}
	}

	/** Called for every item during a tree traversal; returning true aborts the traversal. */
	protected interface TreeVisitor {
		boolean visit(String basePath, DirectoryItem item);
	}

	/** Allows walking deeply into an item tree and performing an action on a per-item level. */
	protected final void traverseTree(String basePath, TreeVisitor visitor) throws TaskException {
		traverseDirectory(basePath, visitor, 0);
	}

	/**
	 * Visits all items in a directory and its subdirectories, failing when
	 * the nesting level reaches 30.
	 */
	private void traverseDirectory(String basePath, TreeVisitor visitor, int currentLevel) throws TaskException {
		// basePath is level 0, and subdirectories down to level 29 are listed. A directory at
		// level 30 throws, after shallower items have already been visited.
		if (currentLevel == ProtocolClient.MAX_NESTING_DEPTH) {
			throw new TaskException(R.string.nesting_level_too_deep_d, ProtocolClient.MAX_NESTING_DEPTH);
		}

		// Request loading of directory contents
		final DirectoryItem[] items = listDirectory(basePath, false, App.getInstance().getSettings().cacheTreeListings());

		// A null listing is treated as an empty directory, not as an error.
		if (items != null) {
			// Always sort in an orderly fashion for a consistent view
			final Comparator<DirectoryItem> comparator = new DirectoryItemComparator();
			Arrays.sort(items, comparator);

			for (DirectoryItem item : items) {
				// Returning true aborts the whole traversal through an exception with no message.
				// Items visited so far stay visited.
				if (visitor.visit(basePath, item)) {
					// Abort the traversal operation
					throw new TaskException();
				}

				// Each directory is visited before its contents.
				if (item.isDirectory()) {
					String pathname = AppUtils.joinPath(basePath, item.name());

					traverseDirectory(pathname, visitor, currentLevel + 1);
				}
			}
		}
	}

	/** Called after a file has been handed to another app. */
	protected interface Completion {
		void onComplete();
	}

	/** Shares items in current subdirectory "basePath" with external apps. */
	protected final void shareItems(String basePath, DirectoryItem[] items) {
		String    mainType = null;
		String    subType  = null;
		final ArrayList<Uri> uris = new ArrayList<>();

		for (DirectoryItem item : items) {
			String mimeType = App.getInstance().getMimeTypeResolver().getMimeType(item.name());
			final Uri uri = contentUri(AppUtils.joinPath(basePath, item.name()));
			uris.add(uri);

			// Example: "image/png" splits into "image" and "png".
			String myMainType = mimeType.substring(0, mimeType.indexOf("/"));
			String mySubType  = mimeType.substring(mimeType.indexOf("/") + 1);

			if (mainType != null) {
				// Make mime type more general if it does not apply
				if (!mainType.equals("*") && !mainType.equals(myMainType)) {
					mainType = "*";
					subType  = "*";
				} else if (!subType.equals("*") && !subType.equals(mySubType)) {
					subType  = "*";
				}
			} else {
				mainType = myMainType;
				subType  = mySubType;
			}
		}

		// By default, start a share dialog
		final String  shareType     = mainType + "/" + subType;
		final Intent  sendIntent;

		// A single item is sent with ACTION_SEND and one stream. Several items use
		// ACTION_SEND_MULTIPLE with the full list.
		if (items.length > 1) {
			sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE)
					.setType(shareType)
					.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else {
			sendIntent = new Intent(Intent.ACTION_SEND)
					.setType(shareType)
					.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		}

		try {
			startActivity(Intent.createChooser(sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null));
		} catch (android.content.ActivityNotFoundException e) {
			AppUtils.showToastById(R.string.error, Toast.LENGTH_LONG);
		}
	}

	/** Opens a file path so that an intent can view the file. */
	protected final void viewFileAt(String pathname) {
		openWithIntent(pathname, Intent.ACTION_VIEW, null);
	}

	private void openWithIntent(final String path, final String intentAction, final Completion completion) {
		// The mime type is looked up by the file name
		final String extBasePath = AppUtils.lastPathSegment(path);

		final String mimeType = App.getInstance().getMimeTypeResolver().getMimeType(extBasePath);

		final Uri uri = contentUri(path);

		final Intent intent = new Intent().setAction(intentAction)
				.setDataAndType(uri, mimeType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_FROM_BACKGROUND);
		if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.N)) {
			// These grants let the receiving app read and write the content URI. They are added
			// only when a content URI is used.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}

		try {
			startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			// When no activity handles the intent, the completion is not called.
			showOpenError(intentAction, path);
			return;
		}

		if (!AppUtils.isScreenOn()) {
			AppUtils.playNotificationSound();
		}

		// The completion runs only after the intent has started without an exception.
		if (null != completion) {
			completion.onComplete();
		}
	}

	/** A content URI from the FileProvider on N and later (file URIs are refused there), a file URI before. */
	private static Uri contentUri(String path) {
		// Get an URI to the file
		final Uri uri;
		if (AppUtils.isSdkBefore(Build.VERSION_CODES.N)) {
			uri = Uri.fromFile(new java.io.File(path));
		} else {
			uri = FileProvider.getUriForFile(App.getInstance(), AppConstants.fileProviderAuthority, new java.io.File(path));
		}
		return uri;
	}

	protected final void showOpenError(String action, String path) {
		final String baseName = AppUtils.lastPathSegment(path);
		final String message;
		// Any action other than ACTION_VIEW gets the edit message.
		if (action.equals(Intent.ACTION_VIEW)) {
			message = AppUtils.getText(R.string.cannot_view_file_s, baseName);
		} else {
			message = AppUtils.getText(R.string.cannot_edit_file_s, baseName);
		}

		showDialog(new MessageDialog(message));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		onSaveState(outState);
	}

	/** Saves the page's state with the instance state. Subclasses add theirs after calling super. */
	public void onSaveState(Bundle outState) {
		// The filter may be null. Bundle stores a null Parcelable, which is why onCreate checks
		// for null.
		outState.putParcelable("filter", adapter.getFilter());
		outState.putStringArrayList("history", history);
	}

	protected final boolean isCached(String cacheKey) {
		return directoryCache.containsKey(cacheKey);
	}

	public boolean hasCachedPath(String path) {
		return directoryCache.containsKey(path);
	}

	/** Remove all entries under a path in the path cache. */
	protected final void removeCachedPathsUnder(String path) {
		// Removing through the key set iterator removes those entries from directoryCache itself.
		removeRelatedPaths(directoryCache.keySet().iterator(), path);
	}

	/** Remove any entries under a path in the history array. */
	protected final void removeHistoryUnder(String path) {
		removeRelatedPaths(history.iterator(), path);
	}

	/** Sets the current path. */
	protected final void setCurrentPath(String path) {
		this.currentPath = path;
	}

	public ArrayList<String> getHistory() {
		return history;
	}

	public final String relativePath(final String path) {
		return AppUtils.relativePath(currentPath, path);
	}

	public final void updateFilterIndicator() {
		filterIndicator.setVisibility(hasFilter() ? View.VISIBLE : View.GONE);
	}

	public final void updatePathStyle() {
		pathButton.setSingleLine(App.getInstance().getSettings().getTruncateLongPaths());
	}
}
