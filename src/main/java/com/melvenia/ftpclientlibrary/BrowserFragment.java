/*
 * Abstract file-list tab that owns a DirectoryAdapter shown in a BrowserListView, a listing cache
 * and saved scroll position per directory, a path history and a clipboard of items to copy or cut.
 * Subclasses drive navigation through the abstract hooks (file and folder clicks, going up,
 * choosing a directory, and onInitialize, called last in onCreateView). They then call
 * setCurrentDirectory and reload with the new listing, which restores the scroll position and
 * refreshes the action bar. Filter and history survive recreation through the saved Bundle, while
 * the cache, scroll positions and paste items start empty in each onCreate.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

abstract public class BrowserFragment extends TabFragment {

  protected interface OnOpenListener {
    public void onOpened();
  }

  protected enum PasteAction {
    COPY, CUT
  }

  public interface TreeBuilderMonitor {
    public boolean onUpdate();
  }

  public interface OnCompletionListener {
    public void onCompleted(boolean success);
  }

  private DirectoryAdapter adapter;
  /**
   * Listings keyed by directory path; removeCachedPaths drops a path together with every path
   * below it.
   */
  private HashMap<String, DirectoryItem[]> cache;
  /**
   * Null until a subclass sets the first directory; click handlers ignore taps while it is null.
   */
  private String currentDirectory;
  private Button directoryButton;
  private ImageView filterIndicatorImageView;
  /**
   * Visited paths handed to the path dialog and saved under the Bundle key history.
   */
  private ArrayList<String> history;
  private BrowserListView listView;
  /**
   * Set only together with pasteSourceDirectory in setPasteAction, so the source is the directory
   * that was current when copy or cut ran.
   */
  private PasteAction pasteAction;
  private ArrayList<DirectoryItem> pasteItems;
  private String pasteSourceDirectory;
  /**
   * Filled by saveScrollPosition and consumed by restoreScrollPosition, after which the entry is
   * removed.
   */
  private HashMap<String, ScrollPosition> scrollPositions;
  private ImageButton upButton;

  protected void clearPasteNames() {
    pasteItems.clear();
  }

  /**
   * Replaces the paste list with the selection in adapter order and reports the count, using the
   * singular string when exactly one item was taken.
   */
  protected void copy() {
    selectionToPasteNames(adapter.getSelectedItemsOrdered(), PasteAction.COPY);
    showSnackbar(Utils.formatString(getPasteItems().size() == 1 ? R.string.item_copied_d : R.string.items_copied_d, getPasteItems().size()), 0, false);
  }

  protected void cut() {
    selectionToPasteNames(adapter.getSelectedItemsOrdered(), PasteAction.CUT);
    showSnackbar(Utils.formatString(getPasteItems().size() == 1 ? R.string.item_cut_d : R.string.items_cut_d, getPasteItems().size()), 0, false);
  }

  @Override
  public boolean handleBackPress() {
    boolean handled = false;
    if (adapter.hasSelection()) {
      adapter.deselectAll();
      handled = true;
    } else if (App.instance().getSettingsManager().getBackNavUp() && canGoUp()) {
      goUp();
      handled = true;
    }
    return handled;
  }

  /**
   * Up availability is read from the up button's enabled state; goUp replays a click on that
   * button, so both routes reach onNavigateUp through the same null check.
   */
  public boolean canGoUp() {
    return upButton.isEnabled();
  }

  /**
   * Paste is refused when the list is empty, no source was recorded, or the current directory is
   * the source directory itself.
   */
  public boolean canPaste() {
    boolean result = true;
    if (pasteItems.size() == 0 || pasteSourceDirectory == null || pasteSourceDirectory.equals(currentDirectory)) {
      result = false;
    } else if (!pasteAction.equals(PasteAction.COPY)) {
      // Check to see if pasting the item would cause infinite recursion (paste a subfolder of itself into itself). No
      // such problem exists when COPYING.
      for (DirectoryItem fileName : pasteItems) {
        // Adding the separator to both sides keeps sibling names from matching: for an item whose
        // joined path is /x/a, target /x/a/b gives /x/a/b/, which starts with /x/a/ and is
        // refused, while target /x/ab gives /x/ab/, which is allowed.
        if ((currentDirectory + File.separator).startsWith(Utils.concatPaths(pasteSourceDirectory, fileName.getName()) + File.separator)) {
          result = false;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Selects items absent from the other listing, or files present on both sides whose sizes
   * differ; modification times also count when the remote site preserves them. A null size or time
   * on this side never flags the item on that attribute, and a file matched by a same-named folder
   * is not flagged.
   */
  public void compare(DirectoryAdapter otherAdapter) {
    ArrayList<DirectoryItem> selectedItems = new ArrayList<>();
    RemoteFragment remoteFragment = RemoteFragment.getInstance();
    boolean considerLastModified = remoteFragment.getSite().getPreserveFileModificationTime();
    for (DirectoryItem item : adapter.getItems()) {
      DirectoryItem otherItem = otherAdapter.getItem(item.getName());
      if (otherItem == null || item.isFile() && otherItem.isFile() && item.getSize() != null && !item.getSize().equals(otherItem.getSize()) || considerLastModified && item.isFile() && otherItem.isFile() && item.getLastModified() != null && !item.getLastModified().equals(otherItem.getLastModified())) {
        selectedItems.add(item);
      }
    }
    adapter.setSelectedItems(selectedItems.toArray(new DirectoryItem[]{}));
    showSnackbar(Utils.formatString(selectedItems.size() == 1 ? R.string.item_selected_d : R.string.items_selected_d, selectedItems.size()), 0, false);
  }

  /** Returns whether this fragment has a subfolder of the given name. */
  public boolean subfolderExists(String name) {
    return getAdapter().containsFile(name, DirectoryItem.Type.DIRECTORY);
  }

  protected final void editFile(String filePath, OnOpenListener onOpenListener) {
    openFile(filePath, Intent.ACTION_EDIT, onOpenListener);
  }

  public DirectoryAdapter getAdapter() {
    return adapter;
  }

  abstract public int getTabIndex();

  protected HashMap<String, DirectoryItem[]> getCache() {
    return cache;
  }

  public String getCurrentDirectory() {
    return currentDirectory;
  }

  protected Button getDirectoryButton() {
    return directoryButton;
  }

  public ArrayList<String> getHistory() {
    return history;
  }

  protected final PasteAction getPasteAction() {
    return pasteAction;
  }

  protected final ArrayList<DirectoryItem> getPasteItems() {
    return pasteItems;
  }

  protected final String getPasteSourceDirectory() {
    return pasteSourceDirectory;
  }

  protected final HashMap<String, ScrollPosition> getScrollPositions() {
    return scrollPositions;
  }

  protected final ImageButton getUpButton() {
    return upButton;
  }

  public void goUp() {
    upButton.performClick();
  }

  public boolean isEmpty() {
    return adapter.getCount() == 0;
  }

  protected final boolean isCached(String directory) {
    return cache.containsKey(directory);
  }

  public boolean isDirectoryCached(String directory) {
    return cache.containsKey(directory);
  }

  /**
   * Runs on the main thread: registers a page listener that refreshes the action bar when this
   * fragment's tab becomes current with a selection active, then tells the activity the fragment
   * is ready.
   */
  final protected void notifyInitialized() {
    runOnUiThread(new MainRunnable() {
      @Override
      public void run(final MainActivity activity) {
        final int tab = getTabIndex();
        activity.addPageChangeListener(new MainActivity.OnPageChangeListener() {
          @Override
          public void onPageChanged(int index) {
            if (tab == index) {
              if (adapter.hasSelection()) {
                refreshActionBar();
              }
            }
          }
        });
        activity.notifyFragmentReady(BrowserFragment.this);
      }
    });
  }

  /**
   * Does nothing while isBusy(true) reports busy, so a running operation keeps its paste list.
   */
  protected void onCancelCutCopy() {
    if (!isBusy(true)) {
      clearPasteNames();
      refreshActionBar();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adapter = new DirectoryAdapter(this);
    cache = new HashMap<String, DirectoryItem[]>();
    scrollPositions = new HashMap<String, ScrollPosition>();
    pasteItems = new ArrayList<DirectoryItem>();
    if (savedInstanceState != null) {
      Filter filter = (Filter) savedInstanceState.getParcelable("filter");
      if (filter != null) {
        adapter.setFilter(filter);
      }
      history = savedInstanceState.getStringArrayList("history");
    }
    if (history == null) {
      history = new ArrayList<String>();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.browser, container, false);

    listView = (BrowserListView) view.findViewById(R.id.list_view);
    listView.setAdapter(adapter);
    // A long press starts a selection with one item, or extends it as a range once a selection
    // exists; returning true consumes the press so no click follows.
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        notifyUserInteraction();
        DirectoryItem item = adapter.getItem(position);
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
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        notifyUserInteraction();
        if (currentDirectory == null) {
          return;
        }

        DirectoryItem item = adapter.getItem(position);
        // While a selection is active, taps toggle items instead of opening them.
        if (adapter.hasSelection()) {
          adapter.toggle(item);
        } else if (item.isDirectory()) {
          onFolderClicked(item);
        } else {
          onFileClicked(item);
        }
      }
    });

    directoryButton = (Button) view.findViewById(R.id.directory_button);
    directoryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        notifyUserInteraction();
        // The path dialog offers the history, and a chosen path goes to onDirectorySelected.
        if (!isBusy(true)) {
          showDialog(new PathDialogWrapper(history, new PathDialogWrapper.OnDirectoryChangeRequestListener() {
            @Override
            public void onDirectoryChangeRequested(String directory) {
              onDirectorySelected(directory);
            }
          }));
        }
      }
    });
    // These updates run only after their views are bound, and onInitialize is called last so
    // subclasses see a fully wired view.
    updateDirButton();

    filterIndicatorImageView = (ImageView) view.findViewById(R.id.filter_indicator_image_view);
    updateFilterIndicator();

    upButton = (ImageButton) view.findViewById(R.id.up_button);
    upButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        notifyUserInteraction();

        if (currentDirectory == null) {
          return;
        }

        onNavigateUp();
      }
    });
    updateUpButton();

    runOnUiThread(new MainRunnable() {
      @Override
      public void run(MainActivity activity) {
        Utils.setViewTooltip(activity, directoryButton, R.string.path);
        Utils.setViewTooltip(activity, upButton, R.string.parent_folder);
      }
    });

    onInitialize(savedInstanceState);

    return view;
  }

  /**
   * Applying a filter sets it on the adapter, then updates the indicator icon and the action bar
   * to match.
   */
  protected final void onFilter() {
    if (!isBusy(true)) {
      showDialog(new FilterDialogWrapper(adapter.getFilter(), new FilterDialogWrapper.OnApplyListener() {
        @Override
        public void onApply(Filter filter) {
          adapter.setFilter(filter);
          updateFilterIndicator();
          refreshActionBar();
        }
      }));
    }
  }

  abstract protected void onFileClicked(DirectoryItem item);

  abstract public void onFolderClicked(DirectoryItem item);

  abstract protected void onInitialize(Bundle savedInstanceState);

  abstract public void onNavigateUp();

  abstract public void onDirectorySelected(String directory);

  /**
   * The default only reports that no preview is available.
   */
  public void onPreview(DirectoryItem item) {
    if (!isBusy(true)) {
      showDialog(new AlertDialogWrapper(R.string.no_preview_available));
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("filter", adapter.getFilter());
    outState.putStringArrayList("history", history);
  }

  public void onSelectionChange() {
    refreshActionBar();
  }

  /**
   * Builds a file Uri and a MIME type from the file name and starts a matching app. If no activity
   * handles it or access is denied, an error dialog names the file and the listener is not called;
   * after a successful start a notification sound plays when the device is not interactive.
   */
  private void openFile(String filepath, String action, @Nullable OnOpenListener onOpenListener) {

    String contentType = App.instance().getFileTypeManager().getContentTypeForFilename(Utils.extractFilename(filepath));
    Uri fileUri = Uri.fromFile(new File(filepath));
    Intent intent = new Intent().setAction(action).setDataAndType(fileUri, contentType).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);

    try {
      startActivity(intent);
    } catch (ActivityNotFoundException | SecurityException e) {
      showOpenErrorForAction(action, filepath);
      return;
    }

    if (!Utils.isInteractive()) {
      Utils.playNotificationRingtone();
    }

    if (onOpenListener != null) {
      onOpenListener.onOpened();
    }

  }

  /**
   * Swaps in the listing, snaps row drawables to their current state so they do not animate from
   * the previous rows, restores the scroll position, flashes the scroll bars, and refreshes the
   * action bar only when this tab is visible to the user.
   */
  protected final void reload(DirectoryItem[] items) {
    adapter.setItems(items);
    ViewCompat.jumpDrawablesToCurrentState(listView);
    restoreScrollPosition();
    listView.awakenScrollBars();
    if (getUserVisibleHint()) {
      refreshActionBar();
    }
  }

  protected final void removeCachedPaths(String path) {
    removePaths(cache.keySet().iterator(), path);
  }

  protected final void removeHistoryPaths(String path) {
    removePaths(history.iterator(), path);
  }

  /**
   * Removes the path and every path beneath it, using the iterator because changing the collection
   * directly during iteration throws ConcurrentModificationException. A null path or the root is
   * ignored; for /a, entries /a and /a/b go but /ab stays.
   */
  private void removePaths(Iterator<String> i, String path) {
    if (path != null && !path.equals("/")) {
      String pathWithTrailingSlash = Utils.ensurePathEndsWithSlash(path);
      while (i.hasNext()) {
        String s = i.next();
        if (s.equals(path) || s.startsWith(pathWithTrailingSlash)) {
          i.remove();
        }
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  protected final void restoreScrollPosition() {
    final ScrollPosition position = scrollPositions.get(currentDirectory);
    if (position != null) {
      listView.setScrollPosition(position);
    } else {
      listView.setSelectionFromTop(0, 0);
    }
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        if (position != null) {
          listView.setScrollPosition(position);
          scrollPositions.remove(currentDirectory);
        } else {
          listView.setSelectionFromTop(0, 0);
        }
      }
    });
  }

  /**
   * Keyed by currentDirectory, so it records the directory being left only if called before
   * setCurrentDirectory changes it.
   */
  protected final void saveScrollPosition() {
    scrollPositions.put(currentDirectory, listView.getScrollPosition());
  }

  /**
   * setPasteAction runs first to record the source directory; the previous paste list is replaced,
   * not extended.
   */
  private void selectionToPasteNames(DirectoryItem[] items, PasteAction pasteAction) {
    setPasteAction(pasteAction);
    getPasteItems().clear();
    Collections.addAll(getPasteItems(), items);
    refreshActionBar();
  }

  protected final void setCurrentDirectory(String directory) {
    currentDirectory = directory;
  }

  protected final void setPasteAction(PasteAction pasteAction) {
    this.pasteAction = pasteAction;
    this.pasteSourceDirectory = currentDirectory;
  }

  public String shortenPath(String path) {
    return Utils.shortenPath(currentDirectory, path);
  }

  /**
   * Requests the icons tip 500 ms later unless it was already shown. Its target is the first row's
   * icon only while the window is focused, the drawer is closed, this tab is selected and nothing
   * is selected; otherwise no tip appears. Returns whether a tip was requested.
   */
  private boolean showIconsTip(MainActivity activity, SettingsManager settings) {
    if (!settings.isTipShown(SettingsManager.TIP_ICONS)) {
      activity.showTip(new ShowcaseTarget() {
        @Override
        public @Nullable View getView() {
          if (isFocused() && !isDrawerVisible() && isSelectedTab() && !adapter.hasSelection()) {
            View view = listView.getChildAt(0);
            if (view != null) {
              return view.findViewById(R.id.image_view);
            }
          }
          return null;
        }
      }, SettingsManager.TIP_ICONS, R.string.tip_icons_text, 500);
      return true;
    } else {
      return false;
    }
  }

  protected void showOpenErrorForAction(String action, String filepath) {
    int messageId = action.equals(Intent.ACTION_VIEW) ? R.string.cannot_view_file_s : R.string.cannot_edit_file_s;
    showDialog(new AlertDialogWrapper(Utils.formatString(messageId, Utils.extractFilename(filepath))));
  }

  /**
   * Same pattern for the up button, which is a target only while it is enabled and visible.
   */
  private boolean showUpDirTip(MainActivity activity, SettingsManager settings) {
    if (!settings.isTipShown(SettingsManager.TIP_UP_DIR)) {
      activity.showTip(new ShowcaseTarget() {
        @Override
        public @Nullable View getView() {
          if (isFocused() && !isDrawerVisible() && isSelectedTab() && upButton.isEnabled() && upButton.getVisibility() == View.VISIBLE) {
            return upButton;
          } else {
            return null;
          }
        }
      }, SettingsManager.TIP_UP_DIR, R.string.tip_up_dir_text, 500);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void onShowTip(MainActivity activity, SettingsManager settings) {
    showIconsTip(activity, settings);
    showUpDirTip(activity, settings);
  }

  protected boolean shouldShowFilterIndicator() {
    return getAdapter().getFilter() != null;
  }

  protected final void startSendIntent(String parentPath, DirectoryItem[] items) {
    ArrayList<Uri> uris = new ArrayList<>();

    String type = null, primaryType = null, secondaryType = null;
    for (DirectoryItem item : items) {
      String contentType = App.instance().getFileTypeManager().getContentTypeForFilename(item.getName());
      uris.add(Uri.fromFile(new File(Utils.concatPaths(parentPath, item.getName()))));
      String newPrimaryType = contentType.substring(0, contentType.indexOf("/"));
      String newSecondaryType = contentType.substring(contentType.indexOf("/") + 1);
      if (primaryType == null) {
        primaryType = newPrimaryType;
        secondaryType = newSecondaryType;
      } else {
        if (primaryType.equals("*") || primaryType.equals(newPrimaryType)) {
          if (!secondaryType.equals("*") && !secondaryType.equals(newSecondaryType)) {
            secondaryType = "*";
          }
        } else {
          primaryType = "*";
          secondaryType = "*";
        }
      }
    }
    type = primaryType + "/" + secondaryType;

    Intent intent;
    if (items.length > 1) {
      intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType(type).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
          uris);
    } else {
      intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uris.get(0));
    }
    try {
      startActivity(Intent.createChooser(intent, null));
    } catch (android.content.ActivityNotFoundException e) {
      Utils.toast(R.string.error, Toast.LENGTH_LONG);
    }
  }

  public void updateTextViews() {
    updateDirButton();
    getAdapter().notifyDataSetChanged();
  }

  /**
   * With the truncate setting on, the path stays on one line; otherwise it wraps.
   */
  public void updateDirButton() {
    directoryButton.setSingleLine(App.instance().getSettingsManager().getTruncateLongPaths());
  }

  public void updateFilterIndicator() {
    filterIndicatorImageView.setVisibility(shouldShowFilterIndicator() ? View.VISIBLE : View.GONE);
  }

  /**
   * The button is hidden when back navigates up, since handleBackPress then takes its role.
   */
  public void updateUpButton() {
    upButton.setVisibility(App.instance().getSettingsManager().getBackNavUp() ? View.GONE : View.VISIBLE);
  }

  /**
   * Resolves the item against the current directory before opening it for viewing.
   */
  protected void viewFile(DirectoryItem item) {
    viewFile(Utils.concatPaths(currentDirectory, item.getName()));
  }

  protected final void viewFile(String filepath) {
    openFile(filepath, Intent.ACTION_VIEW, null);
  }

}
