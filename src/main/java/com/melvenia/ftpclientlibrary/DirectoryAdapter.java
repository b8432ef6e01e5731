/*
 * Backs a list of directory entries with three lists: all items, the subset that passes the
 * current filter, and the selected items. setItems replaces the contents, sorts them with a fresh
 * DirectorySorter, then rebuilds the filtered list. While a filter is set, position-based reads
 * such as getCount, getItem and getItems use the filtered list instead of the full one. Selection
 * methods report to the owning fragment through onSelectionChange and redraw the rows, and each
 * row's icon carries its item as a tag so taps and long presses know which entry they act on.
 */
package com.melvenia.ftpclientlibrary;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public final class DirectoryAdapter extends BaseAdapter {

	// Orders items by their position in the displayed list
	private final Comparator<DirectoryItem> comparator = new Comparator<DirectoryItem>() {
		@Override
		public int compare(DirectoryItem lhs, DirectoryItem rhs) {
			// Positions come from the full items list even while a filter is active, so this order
			// matches the sorted directory order.
			return Utils.compare(Utils.indexOf(items, lhs), Utils.indexOf(items, rhs));
		}
	};

	/**
	 * Supplies the activity for inflating rows and loading icons, and receives the selection and
	 * preview callbacks.
	 */
	private BrowserFragment fragment;

	/**
	 * False until the first setItems call; clear does not reset it.
	 */
	private boolean initialized;

	private final ArrayList<DirectoryItem> items;
	private final ArrayList<DirectoryItem> selectedItems;

	/**
	 * Null means no filter: filteredItems is then kept empty and the full list is shown.
	 */
	private Filter filter;
	private final ArrayList<DirectoryItem> filteredItems;

	public DirectoryAdapter(BrowserFragment fragment) {
		this.fragment = fragment;
		this.items = new ArrayList<>();
		this.selectedItems = new ArrayList<>();
		this.filteredItems = new ArrayList<>();
	}

	/**
	 * Leaves filter and initialized unchanged and does not call onSelectionChange.
	 */
	public void clear() {
		this.items.clear();
		this.selectedItems.clear();
		this.filteredItems.clear();
		notifyDataSetChanged();
	}

	/**
	 * Exact, case-sensitive name match over all items, ignoring the filter.
	 */
	public boolean containsFile(String filename) {
		for (final DirectoryItem item : this.items) {
			if (item.getName().equals(filename)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Also requires the same type, so a folder and a file with the same name are told apart.
	 */
	public boolean containsFile(String filename, DirectoryItem.Type type) {
		for (final DirectoryItem item : this.items) {
			if (item.getName().equals(filename) && item.getType().equals(type)) {
				return true;
			}
		}
		return false;
	}

	private View createItemView(ViewGroup parent) {
		// Passing the parent with false gives the row the parent's layout params without attaching
		// it; the list attaches it itself.
		final View res = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.browser_item, parent, false);
		final ImageView imageView = (ImageView) res.findViewById(R.id.image_view);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fragment.notifyUserInteraction();
				final ImageView imageView = (ImageView) view;
				// The tag is reset in updateItemView on every bind, so a recycled row toggles the
				// item it currently shows.
				final DirectoryItem item = (DirectoryItem) imageView.getTag();
				DirectoryAdapter.this.toggle(item);
			}
		});
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				fragment.onPreview((DirectoryItem) view.getTag());
				// Returning true consumes the long press so no click, and no toggle, follows it.
				return true;
			}
		});
		return res;
	}

	public void deselectAll() {
		// Skips the callback and redraw when nothing was selected.
		if (this.selectedItems.size() > 0) {
			this.selectedItems.clear();
			notifyDataSetChanged();
			this.fragment.onSelectionChange();
		}
	}

	/**
	 * Example: numDirs 2, numFiles 1, non-null size and selection true give the folder text with 2
	 * and the plural word, then ", ", then the file text with the formatted size, 1 and the
	 * singular word, then the plural selected word because 2 + 1 is 3. Zero dirs and files give an
	 * empty string, and the selection suffix is skipped.
	 */
	public String formatInfo(int numDirs, Long size, int numFiles, boolean selection) {
		final StringBuilder result = new StringBuilder();
		if (numDirs > 0) {
			result.append(String.format(Utils.getString(R.string.dir_stat_d_s), numDirs, Utils.getString(numDirs == 1 ? R.string.folder_sin : R.string.folder_plu)));
		}
		if (numFiles > 0) {
			if (result.length() > 0) {
				result.append(", ");
			}
			// A null size means no total is shown, so the format without a size is used.
			if (size != null) {
				result.append(String.format(Utils.getString(R.string.dir_stat_s_d_s), Utils.formatSizeUser(size.longValue()), numFiles, Utils.getString(numFiles == 1 ? R.string.file_sin : R.string.file_plu)));
			} else {
				result.append(String.format(Utils.getString(R.string.dir_stat_d_s), numFiles, Utils.getString(numFiles == 1 ? R.string.file_sin : R.string.file_plu)));
			}
		}
		if (selection && result.length() > 0) {
			result.append(" ").append(Utils.getString(numDirs + numFiles == 1 ? R.string.selected_sin : R.string.selected_plu));
		}
		return result.toString();
	}

	public Filter getFilter() {
		return this.filter;
	}

	@Override
	public int getCount() {
		return this.filter != null ? this.filteredItems.size() : this.items.size();
	}

	public DirectoryItem[] getFilteredItems() {
		return this.filteredItems.toArray(new DirectoryItem[this.filteredItems.size()]);
	}

	@Override
	public DirectoryItem getItem(int position) {
		return this.filter != null ? this.filteredItems.get(position) : this.items.get(position);
	}

	@Nullable
	public DirectoryItem getItem(String name) {
		for (final DirectoryItem item : getItems()) {
			if (item.getName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Compares by identity and returns the index in the visible list, matching getItem(int), or -1
	 * when absent or filtered out.
	 */
	public int getItemPosition(DirectoryItem item) {
		final DirectoryItem[] items = getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i] == item) {
				return i;
			}
		}
		return -1;
	}

	public DirectoryItem[] getItems() {
		return this.filter != null ? this.getFilteredItems() : this.getUnfilteredItems();
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the list is re-sorted or re-filtered.
		return position;
	}

	public DirectoryItem[] getUnfilteredItems() {
		return this.items.toArray(new DirectoryItem[this.items.size()]);
	}

	public DirectoryItem[] getSelectedItems() {
		return this.selectedItems.toArray(new DirectoryItem[this.selectedItems.size()]);
	}

	/**
	 * getSelectedItems keeps the order items were picked in; sorting the copy puts them back in
	 * list order.
	 */
	public DirectoryItem[] getSelectedItemsOrdered() {
		final DirectoryItem[] selectedItems = getSelectedItems();
		Arrays.sort(selectedItems, this.comparator);
		return selectedItems;
	}

	public int getSelectionCount() {
		return this.selectedItems.size();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Recycled rows already carry the click listeners from createItemView, so only their
		// contents need rebinding.
		final View res = view != null ? view : createItemView(parent);
		updateItemView(res, getItem(position));
		return res;
	}

	public boolean hasSelection() {
		return this.selectedItems.size() > 0;
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	public boolean isItemSelected(DirectoryItem item) {
		return this.selectedItems.contains(item);
	}

	public boolean onlyFilesSelected() {
		// An empty selection counts as not only files.
		if (this.selectedItems.size() == 0) {
			return false;
		}
		for (final DirectoryItem item : this.selectedItems) {
			if (!item.isFile()) {
				return false;
			}
		}
		return true;
	}

	public void selectAll() {
		// With a filter, only the visible items are selected, replacing any earlier selection; an
		// empty visible list changes nothing.
		final ArrayList<DirectoryItem> filteredItems = this.filter != null ? this.filteredItems : this.items;
		if (filteredItems.size() > 0) {
			this.selectedItems.clear();
			this.selectedItems.addAll(filteredItems);
			this.fragment.onSelectionChange();
			notifyDataSetChanged();
		}
	}

	public void selectRange(DirectoryItem item) {
		// The range is taken over the visible list, so hidden items are not pulled in.
		Utils.selectRange(this.filter != null ? this.filteredItems : this.items, this.selectedItems, item);
		this.fragment.onSelectionChange();
		notifyDataSetChanged();
	}

	public void select(DirectoryItem item) {
		// Adding an item already selected is ignored, so no duplicates and no extra callback.
		if (this.selectedItems.contains(item) == false) {
			this.selectedItems.add(item);
			this.fragment.onSelectionChange();
			notifyDataSetChanged();
		}
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
		filterItems();
	}

	/**
	 * Walking items in their sorted order keeps filteredItems in the same order; with a null
	 * filter the list is just emptied.
	 */
	private void filterItems() {
		this.filteredItems.clear();
		if (this.filter != null) {
			for (final DirectoryItem item : this.items) {
				if (this.filter.matches(item)) {
					this.filteredItems.add(item);
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Drops the old selection without calling onSelectionChange. Sorting must come before
	 * filterItems so the filtered list inherits the order.
	 */
	public void setItems(DirectoryItem[] items) {
		this.initialized = true;
		this.filteredItems.clear();
		this.selectedItems.clear();
		this.items.clear();
		Collections.addAll(this.items, items);
		sort();
		filterItems();
	}

	public void setSelectedItems(DirectoryItem[] items) {
		this.selectedItems.clear();
		// Items are taken as given, without checking that they are in the list or unique.
		this.selectedItems.addAll(Arrays.asList(items));
		this.fragment.onSelectionChange();
		notifyDataSetChanged();
	}

	public void sort() {
		// A new sorter is built on each call so it reads the current sort settings.
		Collections.sort(this.items, new DirectorySorter());
		notifyDataSetChanged();
	}

	/**
	 * Unlike select, this always notifies, whether the item was added or removed.
	 */
	public void toggle(DirectoryItem item) {
		if (this.selectedItems.contains(item)) {
			this.selectedItems.remove(item);
		} else {
			this.selectedItems.add(item);
		}
		this.fragment.onSelectionChange();
		notifyDataSetChanged();
	}

	private void updateItemView(View res, DirectoryItem item) {
		final ImageView imageView = (ImageView) res.findViewById(R.id.image_view);
		imageView.setImageDrawable(Utils.getDirectoryItemDrawable(this.fragment.getActivity(), item));
		final TextView nameTextView = (TextView) res.findViewById(R.id.name_text_view);
		// The truncate setting keeps long names on one line.
		nameTextView.setSingleLine(App.instance().getSettingsManager().getTruncateLongPaths());
		nameTextView.setText(item.getName());
		final String info = Utils.formatDirectoryItemInfo(item);
		final TextView infoTextView = (TextView) res.findViewById(R.id.info_text_view);
		infoTextView.setText(info);
		// Setting the tag lets the icon's click handlers find this item.
		imageView.setTag(item);
		// The row shows as activated exactly while its item is selected.
		res.setActivated(this.selectedItems.contains(item));
	}

}
