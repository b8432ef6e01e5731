/*
 * Shows the transfer queue kept by App's TransferQueue as a list you can select from, and drives
 * TransferService through intents. The inner Adapter reloads its rows from the queue on every
 * notifyDataSetChanged and keeps the selected Transfer objects. It also answers the questions
 * onCreateTabMenu asks when it picks which menu items to show. Queue changes (add, remove,
 * exclude, include, reorder) run in a BackgroundTask that sets the busy flag in onPreExecute and
 * clears it in onPostExecute, after the rows and the menu have been redrawn. While the fragment is
 * resumed it follows the service's local broadcasts, and while the service runs a Timer redraws
 * the active rows' progress every PROGRESS_UPDATE_INTERVAL milliseconds on the UI thread.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Page 3: the transfer queue, its rows' states and progress, and the commands for the queue and
 * the TransferService that runs it.
 */
public final class TransferFragment extends ProgressFragment {

	private class Adapter extends BaseAdapter {

		/**
		 * Progress bars run from 0 to this value rather than 0 to 100, so a row moves in steps of
		 * one ten-thousandth; for example, 2500 of 10000 bytes sets 2500.
		 */
		static final int PROGRESS_MAX = 10000;
		
		/**
		 * The rows in queue order, refilled by loadItems. selectedItems holds the chosen Transfer
		 * objects and is checked with contains and remove, which rely on equals.
		 */
		final ArrayList<TransferQueue.Transfer> items = new ArrayList<>();
		final ArrayList<TransferQueue.Transfer> selectedItems = new ArrayList<>();
		/**
		 * Orders transfers by where they sit in items, found by identity. getSelectedItemsOrdered
		 * therefore returns the selection in queue order, not in the order the rows were picked.
		 */
		final Comparator<TransferQueue.Transfer> comparator = new Comparator<TransferQueue.Transfer>() {
			@Override
			public int compare(TransferQueue.Transfer lhs, TransferQueue.Transfer rhs) {
				return AppUtils.compareInts(AppUtils.indexOfIdentity(items, lhs), AppUtils.indexOfIdentity(items, rhs));
			}
		};
		
		/**
		 * Compares only the sizes. With an empty queue and nothing selected it also returns true,
		 * so both move checks return false.
		 */
		boolean areAllSelected() {
			return selectedItems.size() == items.size();
		}

		/**
		 * Walks the ordered selection from its end and expects each item one row above the one
		 * before, starting at the last row. With 5 rows and rows 3 and 4 selected, 4 equals 5-1
		 * and 3 equals 4-1, so the result is false. With rows 2 and 4 selected, 2 is not 3, so the
		 * result is true.
		 */
		boolean canMoveToBottom() {
			if(!areAllSelected()) {
				TransferQueue.Transfer[] selectedItems = getSelectedItemsOrdered();
				for(int i = selectedItems.length - 1, previousIndex = items.size(); i >= 0; i--, previousIndex--) {
					int index = AppUtils.indexOfIdentity(items, selectedItems[i]);
					if(index != previousIndex - 1) return true;
				}
			}
			return false;
		}
		
		/**
		 * The mirror of canMoveToBottom: it expects indexes 0, 1, 2 and so on in order. With rows
		 * 0 and 2 selected, 2 is not 1, so moving to the top is offered.
		 */
		boolean canMoveToTop() {
			if(!areAllSelected()) {
				TransferQueue.Transfer[] selectedItems = getSelectedItemsOrdered();
				int previousIndex = -1;
				for(TransferQueue.Transfer selectedItem : selectedItems) {
					int index = AppUtils.indexOfIdentity(items, selectedItem);
					if(index != previousIndex + 1) return true;
					previousIndex++;
				}
			}
			return false;
		}

		/**
		 * Skips the redraw when nothing is selected. It does not call onSelectionChanged, so
		 * handleBackPress invalidates the menu itself.
		 */
		void deselectAll() {
			if(selectedItems.size() > 0) {
				selectedItems.clear();
				notifyDataSetChanged();
			}
		}
		
		/**
		 * When there are no rows it first reloads from the queue, so the first layout and isEmpty
		 * see the current transfers even before any refresh.
		 */
		@Override
		public int getCount() {
			if(items.size() == 0) loadItems();
			return items.size();
		}

		@Override
		public TransferQueue.Transfer getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Collects the rows whose status equals the given one, in queue order.
		 */
		TransferQueue.Transfer[] getItemsWithStatus(TransferQueue.TransferStatus status) {
			ArrayList<TransferQueue.Transfer> statusItems = new ArrayList<>();
			for(TransferQueue.Transfer item : items) {
				if(item.getStatus().equals(status)) statusItems.add(item);
			}
			return statusItems.toArray(new TransferQueue.Transfer[statusItems.size()]);
		}
		
		/**
		 * A new row view gets its icon click listener and its progress maximum once. On every
		 * bind, the icon's tag is set to the row's transfer so that the listener finds the
		 * transfer currently shown.
		 */
		@SuppressLint("InflateParams") 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if(convertView != null) {
				v = convertView;
			} else {
				v = LayoutInflater.from(getMainActivity()).inflate(R.layout.queue_item, null, false);
				ImageView imageView = (ImageView) v.findViewById(R.id.image_view);
				// Tapping the icon toggles the row's selection even when nothing is selected,
				// whereas tapping the row then opens the info dialog.
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TransferQueue.Transfer item = (TransferQueue.Transfer) v.getTag();
						toggle(item);
					}
				});
				ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
				progressBar.setMax(PROGRESS_MAX);
			}
			TransferQueue.Transfer item = items.get(position);
			TextView nameTextView = (TextView) v.findViewById(R.id.name_text_view); 
			nameTextView.setText(item.getItem().name());
			TextView infoTextView = (TextView) v.findViewById(R.id.info_text_view);
			ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
			// Active rows show progress, failed rows show the error text without a bar, and rows
			// with any other status hide both.
			if(item.getStatus().equals(TransferQueue.TransferStatus.ACTIVE)) {
				updateActive(item, infoTextView, progressBar);
			} else if(item.getStatus().equals(TransferQueue.TransferStatus.FAILED)) {
				infoTextView.setText(item.getErrorMessage());
				infoTextView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			} else {
				infoTextView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
			ImageView imageView = (ImageView) v.findViewById(R.id.image_view);
			imageView.setImageDrawable(AppUtils.getThemeDrawable(getMainActivity(), item.getIconResource()));
			imageView.setTag(item);
			// Recycled views keep their old state, so the activated look that marks a selected row
			// is set again on every bind.
			v.setActivated(selectedItems.contains(item));
			return v;
		}
		
		TransferQueue.Transfer[] getSelectedItems() {
			return selectedItems.toArray(new TransferQueue.Transfer[selectedItems.size()]);
		}
		
		/**
		 * Returns a copy of the selection sorted by queue position, so sorting never reorders
		 * selectedItems itself.
		 */
		TransferQueue.Transfer[] getSelectedItemsOrdered() {
			TransferQueue.Transfer[] selectedItems = getSelectedItems();
			Arrays.sort(selectedItems, comparator);
			return selectedItems;
		}
		
		boolean hasItemsWithStatus(TransferQueue.TransferStatus status) {
			for(TransferQueue.Transfer item : items) {
				if(item.getStatus().equals(status)) return true;
			}
			return false;
		}

		boolean hasSelectedItemsWithStatus(TransferQueue.TransferStatus status) {
			for(TransferQueue.Transfer item : selectedItems) {
				if(item.getStatus().equals(status)) return true;
			}
			return false;
		}
		
		boolean hasSelection() {
			return selectedItems.size() > 0;
		}

		/**
		 * Returns true when nothing is selected; onCreateTabMenu calls it only while there is a
		 * selection.
		 */
		boolean haveAllSelectedItemsStatus(TransferQueue.TransferStatus status) {
			for(TransferQueue.Transfer item : selectedItems) {
				if(!item.getStatus().equals(status)) return false;
			}
			return true;
		}

		/**
		 * Replaces the rows with the queue's current transfers. selectedItems is not pruned here;
		 * removeItems drops the deleted ones.
		 */
		void loadItems() {
			items.clear();
			Collections.addAll(items, App.getInstance().getTransferQueue().getTransfers());
		}
		
		/**
		 * Each redraw reloads from the queue first, so callers only change the queue and then call
		 * this method.
		 */
		@Override
		public void notifyDataSetChanged() {
			loadItems();
			super.notifyDataSetChanged();
		}

		/**
		 * A transfer that is already selected causes no redraw and no menu change.
		 */
		void select(TransferQueue.Transfer item) {
			if(!selectedItems.contains(item)) {
				selectedItems.add(item);
				notifyDataSetChanged();
				onSelectionChanged();
			}
		}
		
		void selectAll() {
			selectedItems.clear();
			selectedItems.addAll(items);
			notifyDataSetChanged();
			onSelectionChanged();
		}
		
		/**
		 * Which rows join is decided by AppUtils.selectRange over the rows and the current
		 * selection. The rows are then redrawn and the menu rebuilt.
		 */
		void selectRange(TransferQueue.Transfer item) {
			AppUtils.selectRange(items, selectedItems, item);
			notifyDataSetChanged();
			onSelectionChanged();
		}

		/**
		 * Changes only the status of each selected Transfer; the caller redraws afterwards.
		 */
		void setSelectionStatus(TransferQueue.TransferStatus status) {
			for(TransferQueue.Transfer item : selectedItems) {
				item.setStatus(status);
			}
		}
		
		/**
		 * Every toggle redraws the rows and rebuilds the menu through onSelectionChanged.
		 */
		void toggle(TransferQueue.Transfer item) {
			if(selectedItems.contains(item)) {
				selectedItems.remove(item);
			} else {
				selectedItems.add(item);
			}
			notifyDataSetChanged();
			onSelectionChanged();
		}
		
		/**
		 * The timer's path: it rebinds only the active rows now on screen and never calls
		 * notifyDataSetChanged. A row's child view is its position minus the first visible
		 * position; with row 10 first on screen, active row 12 is child 2.
		 */
		void updateActive() {
			TransferQueue.Transfer[] activeItems = getItemsWithStatus(TransferQueue.TransferStatus.ACTIVE);
			if(activeItems.length == 0) return;
			int firstListItemPosition = listView.getFirstVisiblePosition();
			int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
			for(TransferQueue.Transfer item : activeItems) {
				int index = items.indexOf(item);
				if(index < firstListItemPosition || index > lastListItemPosition) continue;
				View itemView = listView.getChildAt(index - firstListItemPosition);
				TextView infoTextView = (TextView) itemView.findViewById(R.id.info_text_view);
				ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
				updateActive(item, infoTextView, progressBar);
			}
		}
		
		/**
		 * A null stage leaves the row as it was. While transferring, it takes the transfer's
		 * counters: bytes done, bytes skipped, the total (null when unknown) and the rate.
		 */
		void updateActive(TransferQueue.Transfer item, TextView infoTextView, ProgressBar progressBar) {
			TransferQueue.TransferStage activeStatus = item.getStage();
			if(activeStatus == null) return;
			if(activeStatus.equals(TransferQueue.TransferStage.TRANSFERRING)) {
				Long[] progress = item.takeCounters(true);
				long currentValue = progress[0];
				long skipped = progress[1];
				Long totalValue = progress[2];
				long rate = progress[3];
				infoTextView.setText(AppUtils.formatProgress(item.getStartTime(), totalValue, currentValue, skipped, rate));
				if(totalValue != null) {
					progressBar.setIndeterminate(false);
					// Skipped bytes count as done. With 3000 done, 1000 skipped and a total of
					// 8000, the bar is set to 0.5 × 10000 = 5000.
					int progressValue = (int) Math.round(((double) (currentValue + skipped) / totalValue) * PROGRESS_MAX);
					progressBar.setProgress(progressValue);
				} else {
					progressBar.setIndeterminate(true);
				}
			} else {
				// Any stage other than TRANSFERRING and CONNECTING shows the finding-files text.
				int textRes = activeStatus.equals(TransferQueue.TransferStage.CONNECTING) ? R.string.connecting : R.string.finding_files;
				infoTextView.setText(textRes);
				progressBar.setIndeterminate(true);
			}
			infoTextView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Set by onCreate to the fragment created last, and read through getInstance.
	 */
	private static TransferFragment instance;
	private Adapter adapter;
	private ListView listView;
	/**
	 * Not null only while progress updates are scheduled; startTimer and stopTimer keep at most
	 * one Timer.
	 */
	private Timer timer;
	/**
	 * The service broadcasts each change of a transfer's state and its own start, pause and stop:
	 * the rows, the menu and the progress timer follow.
	 */
	private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast reloads the rows and the menu, then keeps the progress timer in step
			// with whether the service runs.
			refresh();
			if(TransferService.isRunning()) startTimer(); else stopTimer();
		}
	};

	/**
	 * When rows are selected, back clears the selection and consumes the press. Otherwise it
	 * returns false and the caller handles back.
	 */
	@Override
	public boolean handleBackPress() {
		if(adapter.hasSelection()) {
			adapter.deselectAll();
			invalidateMenu();
			return true;
		}
		return false;
	}
	
	@Override
	protected int getTitleResId() {
		return R.string.queue;
	}
	
	@Override
	public void onMenuAction(int actionId) {
		if(actionId == R.id.queue_select_all_item) {
			onSelectAll();
		} else if(actionId == R.id.queue_start_item) {
			onStartQueue();
		} else if(actionId == R.id.queue_stop_item) {
			onStopCommand();
		} else if(actionId == R.id.queue_pause_item) {
			onPauseCommand();
		} else if(actionId == R.id.queue_resume_item) {
			onResumeCommand();
		} else if(actionId == R.id.queue_delete_finished_item) {
			onDeleteFinished();
		} else if(actionId == R.id.queue_delete_item) {
			onDelete();
		} else if(actionId == R.id.queue_exclude_item) {
			onExclude();
		} else if(actionId == R.id.queue_include_item) {
			onInclude();
		} else if(actionId == R.id.queue_move_to_top_item) {
			onMoveToTop();
		} else if(actionId == R.id.queue_move_to_bottom_item) {
			onMoveToBottom();
		}
	}
	
	public boolean hasFinishedItems() {
		return adapter.hasItemsWithStatus(TransferQueue.TransferStatus.FINISHED);
	}
	
	public boolean hasWaitingItems() {
		return adapter.hasItemsWithStatus(TransferQueue.TransferStatus.WAITING);
	}
	
	/**
	 * Goes through getCount, which reloads the rows from the queue when there are none.
	 */
	public boolean isEmpty() {
		return adapter.getCount() == 0;
	}
	
	/**
	 * Adds the items to the queue from the browsers; the service is sent the start again only when
	 * it already runs.
	 */
	public void enqueue(TransferQueue.TransferType type, Site site, String sourcePath, String targetPath, DirectoryItem[] items, FileConflictPolicy policy) {
		onAdd(type, site, sourcePath, targetPath, items, policy, false);
	}

	/**
	 * Builds one TransferRequest per item, all with the same type, site, paths and policy, and
	 * adds them to the queue off the UI thread. When anything was added, the service gets the
	 * start intent if start is true or if it already runs. The page change and the clearing of the
	 * busy flag happen even when nothing was added.
	 */
	public void onAdd(final TransferQueue.TransferType type, final Site site, final String sourcePath, final String targetPath, final DirectoryItem[] items, final FileConflictPolicy fileExistsAction, final boolean start) {
		// Each command returns at once when checkBusy(true) reports true, so only one queue task
		// runs at a time.
		if(checkBusy(true)) return;
		new BackgroundTask() {
			
			int added;
			
			@Override
			protected void doInBackground() {
				TransferRequest[] params = new TransferRequest[items.length];
				for(int i = 0; i < items.length; i++) {
					TransferRequest p = new TransferRequest();
					p.type = type;
					p.site = site;
					p.sourcePath = sourcePath;
					p.targetPath = targetPath;
					p.item = items[i];
					p.conflictPolicy = fileExistsAction;
					params[i] = p;
				}
				added = App.getInstance().getTransferQueue().addTransfers(params);
			}
			
			@Override
			protected void onPostExecute() {
				if(added > 0) {
					refresh();
					if(start || TransferService.isRunning()) startTransferService();
				}
				// Switch to the queue tab.
				runWithActivity(new ActivityAction() {
					@Override
					public void perform(MainActivity activity) {
						activity.selectPage(3);
					}
				}, false);
				setBusy(false);
			}
			
			@Override
			protected void onPreExecute() {
				setBusy(true);
			}
			
		}.execute();
	}
	
	/**
	 * Removes the selected transfers. The menu offers Delete only while no selected transfer is
	 * active or failed.
	 */
	private void onDelete() {
		if(checkBusy(true)) return;
		removeItems(adapter.getSelectedItems());
	}
	
	/**
	 * Marks each selected transfer excluded off the UI thread, then reloads the rows. The
	 * selection stays as it was.
	 */
	private void onExclude() {
		if(checkBusy(true)) return;
		new BackgroundTask() {
			
			@Override
			protected void doInBackground() {
				adapter.setSelectionStatus(TransferQueue.TransferStatus.EXCLUDED);
			}
			
			@Override
			protected void onPostExecute() {
				adapter.notifyDataSetChanged();
				invalidateMenu();
				setBusy(false);
			}
			
			@Override
			protected void onPreExecute() {
				setBusy(true);
			}
			
		}.execute();
	}
	

	
	/**
	 * Sets the selected transfers back to waiting. A running service is then sent the start intent
	 * again.
	 */
	private void onInclude() {
		if(checkBusy(true)) return;
		new BackgroundTask() {
			
			@Override
			protected void doInBackground() {
				adapter.setSelectionStatus(TransferQueue.TransferStatus.WAITING);
			}
			
			@Override
			protected void onPostExecute() {
				adapter.notifyDataSetChanged();
				invalidateMenu();
				if(TransferService.isRunning()) startTransferService();
				setBusy(false);
			}
			
			@Override
			protected void onPreExecute() {
				setBusy(true);
			}
			
		}.execute();
	}
	
	/**
	 * Callers check checkBusy. This method does not, but it always clears the busy flag when done.
	 */
	private void removeItems(final TransferQueue.Transfer... items) {
		new BackgroundTask() {
			
			int removed;
			
			@Override
			protected void doInBackground() {
				removed = App.getInstance().getTransferQueue().removeTransfers(items);
			}
			
			@Override
			protected void onPostExecute() {
				// The removed transfers leave the selection only when the queue reports at least
				// one removed, and null entries are skipped. Rows and menu are redrawn in either
				// case.
				if(removed > 0) {
					for(TransferQueue.Transfer item : items) {
						if(item != null) adapter.selectedItems.remove(item);
					}
				}
				adapter.notifyDataSetChanged();
				onSelectionChanged();
				invalidateMenu();
				setBusy(false);
			}
			
			@Override
			protected void onPreExecute() {
				setBusy(true);
			}
			
		}.execute();
	}
	
	/**
	 * Throws until some TransferFragment has run onCreate.
	 */
	public static TransferFragment getInstance() {
		if(instance == null) throw new java.lang.RuntimeException();
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		adapter = new Adapter();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.queue, container, false);
		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		// A tap toggles the row while a selection exists, and opens the transfer's info dialog
		// otherwise. A long press starts a selection, or extends it with selectRange when one
		// exists.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TransferQueue.Transfer item = adapter.getItem(position);
				if(adapter.hasSelection()) {
					adapter.toggle(item);
				} else {
					showInfo(item);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				TransferQueue.Transfer item = adapter.getItem(position);
				if(adapter.hasSelection()) {
					adapter.selectRange(item);
				} else {
					adapter.select(item);
				}
				return true;
			}
		});
		AppUtils.setEmptyMessage(getActivity(), listView, R.string.empty);
		runWithActivity(new ActivityAction() {
			@Override
			public void perform(MainActivity activity) {
				// Returning to page 3, this page, rebuilds the menu from the current selection and
				// queue.
				activity.addPageChangeListener(new MainActivity.OnPageChangeListener() {
					@Override
					public void onPageChanged(int newPageIndex) {
						if(newPageIndex == 3) {
							onSelectionChanged();
						}
					}
				});
			}
		}, false);
		return view;
	}
	
	/**
	 * Removes every finished row, whatever is selected; with none, removeItems gets an empty
	 * array.
	 */
	private void onDeleteFinished() {
		if(checkBusy(true)) return;
		removeItems(adapter.getItemsWithStatus(TransferQueue.TransferStatus.FINISHED));
	}
	
	private void onMoveToBottom() {
		if(checkBusy(true)) return;
		// Read here, on the UI thread that changes the rows and the selection.
		final TransferQueue.Transfer[] selection = adapter.getSelectedItemsOrdered();
		new BackgroundTask() {
			
			@Override
			protected void doInBackground() {
				App.getInstance().getTransferQueue().moveToEnd(selection);
			}
			
			@Override
			protected void onPostExecute() {
				adapter.notifyDataSetChanged();
				invalidateMenu();
				setBusy(false);
			}
			
			@Override
			protected void onPreExecute() {
				setBusy(true);
			}
			
		}.execute();
	}
	
	private void onMoveToTop() {
		if(checkBusy(true)) return;
		// Read here, on the UI thread that changes the rows and the selection.
		final TransferQueue.Transfer[] selection = adapter.getSelectedItemsOrdered();
		new BackgroundTask() {
			
			@Override
			protected void doInBackground() {
				App.getInstance().getTransferQueue().moveToFront(selection);
			}
			
			@Override
			protected void onPostExecute() {
				// The rows and menu are redrawn only while the fragment is attached; the busy flag
				// is cleared either way.
				if(isAdded()) {
					adapter.notifyDataSetChanged();
					invalidateMenu();
				}
				setBusy(false);
			}
			
			@Override
			protected void onPreExecute() {
				setBusy(true);
			}
			
		}.execute();
	}
	
	/**
	 * While paused, the progress timer stops and no broadcasts reach this fragment.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopTimer();
		LocalBroadcastManager.getInstance(App.getInstance()).unregisterReceiver(serviceReceiver);
	}
	
	private void onPauseCommand() {
		if(checkBusy(true)) return;
		pauseTransferService();
	}
	
	@Override
	public void onResume() {
		// The timer restarts only if the service still runs; the receiver registered next then
		// keeps it in step.
		super.onResume();
		if(TransferService.isRunning()) startTimer();
		LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(serviceReceiver, new IntentFilter(AppConstants.broadcastAction));
		// Broadcasts sent while paused were missed.
		refresh();
	}

	public void onResumeCommand() {
		if(checkBusy(true)) return;
		resumeTransferService();
	}

	private void onSelectionChanged() {
		invalidateMenu();
	}
	
	private void onSelectAll() {
		if(checkBusy(true)) return;
		adapter.selectAll();
	}
	
	private void onStartQueue() {
		if(checkBusy(true)) return;
		startTransferService();
	}
	
	private void onStopCommand() {
		if(checkBusy(true)) return;
		stopTransferService();
	}
	
	/**
	 * With a selection, the context menu shows: Delete when no selected transfer is active or
	 * failed, Exclude only when all are waiting, Include only when all are excluded, and each move
	 * item only when the selection is not already a block at that end.
	 */
	@Override
	public void onCreateTabMenu(Menu menu, MenuInflater inflater) {
		if(adapter.hasSelection()) {
			inflater.inflate(R.menu.queue_context, menu);
			MenuItem deleteItem = menu.findItem(R.id.queue_delete_item);
			deleteItem.setVisible(!adapter.hasSelectedItemsWithStatus(TransferQueue.TransferStatus.ACTIVE) && !adapter.hasSelectedItemsWithStatus(TransferQueue.TransferStatus.FAILED));
			MenuItem excludeItem = menu.findItem(R.id.queue_exclude_item);
			excludeItem.setVisible(adapter.haveAllSelectedItemsStatus(TransferQueue.TransferStatus.WAITING));
			MenuItem includeItem = menu.findItem(R.id.queue_include_item);
			includeItem.setVisible(adapter.haveAllSelectedItemsStatus(TransferQueue.TransferStatus.EXCLUDED));
			MenuItem moveToTopItem = menu.findItem(R.id.queue_move_to_top_item);
			moveToTopItem.setVisible(adapter.canMoveToTop());
			MenuItem moveToBottomItem = menu.findItem(R.id.queue_move_to_bottom_item);
			moveToBottomItem.setVisible(adapter.canMoveToBottom());
		} else {
			// Without a selection, an empty queue hides every command. Start needs waiting items
			// and a stopped service. Stop, pause and resume show only while the service runs, with
			// pause or resume chosen by whether it is paused.
			inflater.inflate(R.menu.queue, menu);
			if(isEmpty()) {
				menu.findItem(R.id.queue_select_all_item).setVisible(false);
				menu.findItem(R.id.queue_start_item).setVisible(false);
				menu.findItem(R.id.queue_stop_item).setVisible(false);
				menu.findItem(R.id.queue_pause_item).setVisible(false);
				menu.findItem(R.id.queue_resume_item).setVisible(false);
				menu.findItem(R.id.queue_delete_finished_item).setVisible(false);
			} else {
				if(!hasWaitingItems()) {
					menu.findItem(R.id.queue_start_item).setVisible(false);
				}
				if(!hasFinishedItems()) {
					menu.findItem(R.id.queue_delete_finished_item).setVisible(false);
				}
				if(TransferService.isRunning()) {
					menu.findItem(R.id.queue_start_item).setVisible(false);
					if(TransferService.isPaused()) {
						menu.findItem(R.id.queue_pause_item).setVisible(false);
					} else {
						menu.findItem(R.id.queue_resume_item).setVisible(false);
					}
				} else {
					menu.findItem(R.id.queue_stop_item).setVisible(false);
					menu.findItem(R.id.queue_pause_item).setVisible(false);
					menu.findItem(R.id.queue_resume_item).setVisible(false);
				}
			}
		}
	}
	
	public void refresh() {
		adapter.notifyDataSetChanged();
		invalidateMenu();
	}
	
	private void showInfo(TransferQueue.Transfer item) {
		showDialog(new TransferInfoDialog(item));
	}

	/**
	 * Does nothing while a timer exists. The first update runs at once, then one every
	 * PROGRESS_UPDATE_INTERVAL milliseconds. The Timer thread posts the update through runOnUi
	 * because row views are touched only on the UI thread.
	 */
	private void startTimer() {
		if(timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUi(new Runnable() {
						@Override
						public void run() {
							adapter.updateActive();
						}
					});
				}
			}, 0, ProtocolClient.PROGRESS_UPDATE_INTERVAL);
		}
	}
	
	/**
	 * Pause and resume are startService intents whose action tells TransferService what to do.
	 */
	public void pauseTransferService() {
		App.getInstance().startService(new Intent(App.getInstance(), TransferService.class).setAction(AppConstants.pauseAction));
	}
	
	public void resumeTransferService() {
		App.getInstance().startService(new Intent(App.getInstance(), TransferService.class).setAction(AppConstants.resumeAction));
	}
	
	/**
	 * The start intent has no action. The timer starts at once instead of waiting for the
	 * service's broadcast.
	 */
	public void startTransferService() {
		App.getInstance().startService(new Intent(App.getInstance(), TransferService.class));
		startTimer();
	}
	
	private void stopTimer() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Ends the service with stopService and stops the progress timer right away.
	 */
	public void stopTransferService() {
		App.getInstance().stopService(new Intent(App.getInstance(), TransferService.class));
		stopTimer();
	}
	
}
