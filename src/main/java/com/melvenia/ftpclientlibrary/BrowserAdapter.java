/*
 * Holds one directory listing for a list view as three lists: every item, sorted by the current
 * settings; the subset the filter accepts; and the selected items. setItems copies a listing in,
 * sort orders it and refreshVisible rebuilds the filtered subset and redraws the list. When no
 * filter is set, positions index the full list directly and the subset stays empty. Every change
 * to the selection calls fragment.updateSwipeAndMenu and, except in clearSelection,
 * notifyDataSetChanged. Tapping a row's icon toggles that row's selection, and a long press passes
 * the row to the fragment.
 */
package com.melvenia.ftpclientlibrary;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public final class BrowserAdapter extends BaseAdapter {
    /**
     * A null filter means no filtering, and every position-based method then reads allItems.
     */
    private BrowserFilter filter;
    /**
     * Set by setItems and never reset, including by clear, so isLoaded reports whether a listing
     * has ever arrived.
     */
    private boolean loaded;

    private final AbstractBrowserFragment fragment;

    private final ArrayList<DirectoryItem> allItems;
    /**
     * Kept in the order items were selected; membership checks use contains, so they rely on
     * DirectoryItem equality.
     */
    private final ArrayList<DirectoryItem> selectedItems;
    private final ArrayList<DirectoryItem> visibleItems;

    BrowserAdapter(AbstractBrowserFragment fragment) {
        this.fragment = fragment;

        allItems = new ArrayList<>();
        selectedItems = new ArrayList<>();
        visibleItems = new ArrayList<>();
    }

    /**
     * The listeners are attached once per inflated view and read the item from the icon's tag,
     * which bindItemView resets on every bind, so a recycled row acts on the item it now shows.
     */
    private View inflateItemView(ViewGroup parent) {
        View view = fragment.getActivity().getLayoutInflater().inflate(
                R.layout.browser_item, parent, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
        imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                fragment.onUserAction();
				DirectoryItem item = (DirectoryItem) v.getTag();
				toggleSelection(item);
			}
		});
		imageView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				fragment.onIconLongClick((DirectoryItem) v.getTag());
				// Returning true consumes the long press, so the icon's click listener does not
				// also toggle the selection.
				return true;
			}
		});

        return view;
    }

    private void bindItemView(View view, DirectoryItem item) {
        ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
        imageView.setImageDrawable(AppUtils.getItemIcon(fragment.getActivity(), item));

        TextView nameView = (TextView) view.findViewById(R.id.name_text_view);
        nameView.setSingleLine(App.getInstance().getSettings().getTruncateLongPaths());
        nameView.setText(item.name());

        String infoText = AppUtils.formatItemInfo(item);
        TextView infoView = (TextView) view.findViewById(R.id.info_text_view);
        infoView.setText(infoText);

        imageView.setTag(item);

        // Recomputed on every bind, so a recycled row does not keep the activated state of the
        // item it showed before.
        view.setActivated(selectedItems.contains(item));
    }

    /**
     * Only updates the fragment's swipe and menu. Callers are responsible for notifyDataSetChanged.
     */
    private void clearSelection() {
        if (selectedItems.size() > 0) {
            selectedItems.clear();
            fragment.updateSwipeAndMenu();
        }
    }

    /**
     * With a null filter the subset is only emptied, because getCount and getItemAt then read
     * allItems; it always ends by redrawing.
     */
    private void refreshVisible() {
        visibleItems.clear();
        if (filter != null) {
            for (DirectoryItem item : allItems) {
                if (filter.accept(item)) {
                    visibleItems.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    private DirectoryItem[] visibleItemsArray() {
        return visibleItems.toArray(new DirectoryItem[visibleItems.size()]);
    }

    /**
     * Positions follow getCount's choice of list; a position outside it makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public DirectoryItem getItemAt(int position) {
        DirectoryItem item;

        if (filter != null) {
            item = visibleItems.get(position);
        } else {
            item = allItems.get(position);
        }

        return item;
    }

    /**
     * Matches by identity rather than equals and searches only the visible items; returns null
     * when the item is absent, e.g. when the filter rejects it.
     */
    Integer indexOfItem(DirectoryItem item) {
        Integer index = null;

        DirectoryItem[] items = getVisibleItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Builds the folder part and the file part, joined by ", " only when both appear; the file
     * part includes the formatted total size when sumSize is non-null. With 0 folders and 0 files
     * the result is the empty string.
     */
    String buildStatsText(int dirCount, Long sumSize, int fileCount) {
        StringBuilder builder = new StringBuilder();

        if (dirCount > 0) {
            builder.append(String.format(AppUtils.getString(R.string.dir_stat_d_s), dirCount,
                    AppUtils.getQuantityText(R.plurals.folders, dirCount)));
        }

        if (fileCount > 0) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            if (sumSize != null) {
                builder.append(String.format(AppUtils.getString(R.string.dir_stat_s_d_s),
                        AppUtils.formatSizeAuto(sumSize.longValue()), fileCount,
                        AppUtils.getQuantityText(R.plurals.files, fileCount)));
            } else {
                builder.append(String.format(AppUtils.getString(R.string.dir_stat_d_s), fileCount,
                        AppUtils.getQuantityText(R.plurals.files, fileCount)));
            }
        }

        return builder.toString();
    }

    /**
     * loaded stays true; the selection is cleared before the final redraw, so the fragment and the
     * list both see the empty state.
     */
    public void clear() {
        allItems.clear();
        clearSelection();
        visibleItems.clear();
        notifyDataSetChanged();
    }

    public void setFilter(BrowserFilter filter) {
        this.filter = filter;
        refreshVisible();
    }

    /**
     * Clears the old selection because it refers to items from the replaced listing; sort then
     * redraws through refreshVisible.
     */
    public void setItems(DirectoryItem[] items) {
        loaded = true;

        visibleItems.clear();
        clearSelection();

        allItems.clear();
        Collections.addAll(allItems, items);
        sort();
    }

    /**
     * Orders the items by the sort settings as they are now, so a cached listing or one shown
     * before the settings changed follows them too.
     */
    @SuppressWarnings("unchecked")
    void sort() {
        Collections.sort(allItems, new DirectoryItemComparator());
        refreshVisible();
    }

    /**
     * With ignoreCase, each requested item is matched by case-insensitive name and equal kind
     * against the visible items, so the selection holds this adapter's own objects, e.g. after a
     * reload. Requested items that are not visible are dropped. Without ignoreCase, the given
     * objects are stored as they are, even if they are not in the listing.
     */
    void setSelectedItems(DirectoryItem[] items, boolean ignoreCase) {
        selectedItems.clear();

        if (ignoreCase) {
            DirectoryItem[] visibleItems = getVisibleItems();
            for (DirectoryItem i : items) {
                for (DirectoryItem j : visibleItems) {
                    if (j.name().equalsIgnoreCase(i.name()) && j.kind().equals(i.kind())) {
                        selectedItems.add(j);
                    }
                }
            }
        } else {
            selectedItems.addAll(Arrays.asList(items));
        }

        fragment.updateSwipeAndMenu();
        notifyDataSetChanged();
    }

    /**
     * Searches allItems, so names hidden by the filter still count.
     */
    public boolean containsName(String name) {
        for (DirectoryItem item : allItems) {
            if (item.name().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    boolean containsNameAndType(String name, DirectoryItem.ItemKind kind) {
        for (DirectoryItem item : allItems) {
            if (item.name().equalsIgnoreCase(name) && item.kind().equals(kind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches only visible items and returns the first match in display order, or null.
     */
    public DirectoryItem findByName(String name) {
        DirectoryItem found = null;

        for (DirectoryItem item : getVisibleItems()) {
            if (item.name().equalsIgnoreCase(name)) {
                found = item;
                break;
            }
        }

        return found;
    }

    /**
     * Unlike clearSelection, this also redraws the list; it does nothing when the selection is
     * already empty.
     */
    void deselectAll() {
        if (selectedItems.size() > 0) {
            selectedItems.clear();
            notifyDataSetChanged();
            fragment.updateSwipeAndMenu();
        }
    }

    public void selectAt(int position) {
        DirectoryItem item = getItemAt(position);
        if (item != null) {
            select(item);
        }
    }

    boolean isSelected(DirectoryItem item) {
        return selectedItems.contains(item);
    }

    public BrowserFilter getFilter() {
        return filter;
    }

    /**
     * Returns a position in visible order, matching what getItemAt expects, or null when no
     * visible item has the name.
     */
    Integer indexOfName(String name) {
        Integer index = null;

        DirectoryItem[] items = getVisibleItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].name().equalsIgnoreCase(name)) {
                index = i;
                break;
            }
        }

        return index;
    }

    public void select(DirectoryItem item) {
        if (!selectedItems.contains(item)) {
            selectedItems.add(item);
            fragment.updateSwipeAndMenu();
            notifyDataSetChanged();
        }
    }

    void selectRange(DirectoryItem current) {
        // Uses the list that positions refer to, so the range runs in the order the user sees.
        ArrayList<DirectoryItem> source = (filter != null ? visibleItems : allItems);
        AppUtils.updateSelection(source, selectedItems, current);

        fragment.updateSwipeAndMenu();
        notifyDataSetChanged();
    }

    /**
     * Returns a new array each call; the items in it are the adapter's own objects.
     */
    public DirectoryItem[] getVisibleItems() {
        return filter != null ? visibleItemsArray() : getAllItems();
    }

    /**
     * Always updates the fragment's swipe and menu, even if the selection ends up unchanged.
     */
    public void toggleSelection(DirectoryItem item) {
        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
        } else {
            selectedItems.add(item);
        }

        fragment.updateSwipeAndMenu();
        notifyDataSetChanged();
    }

    DirectoryItem[] getAllItems() {
        return allItems.toArray(new DirectoryItem[allItems.size()]);
    }

    DirectoryItem[] getSelectedItems() {
        return selectedItems.toArray(new DirectoryItem[selectedItems.size()]);
    }

    /**
     * Re-sorts a copy with the current settings, because selectedItems otherwise keeps the order
     * in which items were selected.
     */
    public DirectoryItem[] getSortedSelectedItems() {
        DirectoryItem[] items = getSelectedItems();
        Arrays.sort(items, new DirectoryItemComparator());

        return items;
    }

    @Override
    public int getCount() {
        return filter != null ? visibleItems.size() : allItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled view keeps the listeners it got at inflation, so only the binding is redone.
        if (view == null) {
            view = inflateItemView(parent);
        }

        DirectoryItem item = getItemAt(position);
        bindItemView(view, item);

        return view;
    }

    int getSelectedCount() {
        return selectedItems.size();
    }

    boolean hasSelection() {
        return selectedItems.size() > 0;
    }

    boolean isLoaded() {
        return loaded;
    }

    // True only when something is selected and every selected item reports isFile()
    boolean isShareable() {
        boolean result;

        if (selectedItems.size() != 0) {
            result = true;
            for (DirectoryItem item : selectedItems) {
                if (!item.isFile()) {
                    result = false;
                    break;
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Replaces the current selection with every visible item; on an empty list it leaves the
     * existing selection untouched and skips the updates.
     */
    void selectAllVisible() {
        ArrayList<DirectoryItem> source = (filter != null ? visibleItems : allItems);
        if (source.size() > 0) {
            selectedItems.clear();
            selectedItems.addAll(source);

            fragment.updateSwipeAndMenu();
            notifyDataSetChanged();
        }
    }
}
