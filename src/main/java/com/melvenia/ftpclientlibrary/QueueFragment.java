package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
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

public final class QueueFragment extends TabFragment {

	private class Adapter extends BaseAdapter {

		/**
		 * The bar runs from 0 to 10000, so progress is shown to 0.01% instead of whole percent.
		 */
		static final int PROGRESS_MAX = 10000;
		
		final ArrayList<QueueManager.Transfer> items = new ArrayList<>();
		final ArrayList<QueueManager.Transfer> selectedItems = new ArrayList<>();
		/**
		 * Orders transfers by where they sit in items, so a sorted selection follows queue order
		 * and not the order of clicks.
		 */
		final Comparator<QueueManager.Transfer> comparator = new Comparator<QueueManager.Transfer>() {
			@Override
			public int compare(QueueManager.Transfer lhs, QueueManager.Transfer rhs) {
				return Utils.compare(Utils.indexOf(items, lhs), Utils.indexOf(items, rhs));
			}
		};
		
		boolean areAllSelected() {
			return selectedItems.size() == items.size();
		}

		/**
		 * True unless the selected rows already form one block at the end. The walk goes from the
		 * last selected row backwards and expects indices size-1, size-2, and so on. With 5 rows,
		 * selecting 3 and 4 gives false, while 2 and 4 gives true. Selecting everything always
		 * gives false.
		 */
		boolean canMoveToBottom() {
			if(!areAllSelected()) {
				QueueManager.Transfer[] selectedItems = getSelectedItemsOrdered();
				for(int i = selectedItems.length - 1, previousIndex = items.size(); i >= 0; i--, previousIndex--) {
					int index = Utils.indexOf(items, selectedItems[i]);
					if(index != previousIndex - 1) return true;
				}
			}
			return false;
		}
		
		/**
		 * The mirror of canMoveToBottom. The selected rows must sit at 0, 1, 2, and so on for this
		 * to return false. For example, selecting 0 and 1 gives false, while 0 and 2 gives true.
		 */
		boolean canMoveToTop() {
			if(!areAllSelected()) {
				QueueManager.Transfer[] selectedItems = getSelectedItemsOrdered();
				int previousIndex = -1;
				for(QueueManager.Transfer selectedItem : selectedItems) {
					int index = Utils.indexOf(items, selectedItem);
					if(index != previousIndex + 1) return true;
					previousIndex++;
				}
			}
			return false;
		}

		void deselectAll() {
			if(selectedItems.size() > 0) {
				selectedItems.clear();
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			// An empty list asks the queue again on every call. This is also how the first call
			// fills the list.
			if(items.size() == 0) loadItems();
			return items.size();
		}

		@Override
		public QueueManager.Transfer getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		QueueManager.Transfer[] getItemsWithStatus(QueueManager.Status status) {
			ArrayList<QueueManager.Transfer> statusItems = new ArrayList<>();
			for(QueueManager.Transfer item : items) {
				if(item.getStatus().equals(status)) statusItems.add(item);
			}
			return statusItems.toArray(new QueueManager.Transfer[statusItems.size()]);
		}
		
		@SuppressLint("InflateParams") 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if(convertView != null) {
				v = convertView;
			} else {
				v = LayoutInflater.from(getMainActivity()).inflate(R.layout.queue_item, null, false);
				ImageView imageView = (ImageView) v.findViewById(R.id.image_view);
				// The listener is set only when a row is first inflated. It reads the transfer
				// from the tag at click time, so a recycled row toggles the transfer it shows now.
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						QueueManager.Transfer item = (QueueManager.Transfer) v.getTag();
						toggle(item);
					}
				});
				ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
				// Set once per inflated row. Recycled rows keep this maximum.
				progressBar.setMax(PROGRESS_MAX);
			}
			QueueManager.Transfer item = items.get(position);
			TextView nameTextView = (TextView) v.findViewById(R.id.name_text_view); 
			nameTextView.setText(item.sourceItem().getName());
			TextView infoTextView = (TextView) v.findViewById(R.id.info_text_view);
			ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
			if(item.getStatus().equals(QueueManager.Status.ACTIVE)) {
				updateActive(item, infoTextView, progressBar);
			} else if(item.getStatus().equals(QueueManager.Status.FAILED)) {
				infoTextView.setText(item.getErrorMessage());
				infoTextView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			} else {
				infoTextView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
			ImageView imageView = (ImageView) v.findViewById(R.id.image_view);
			imageView.setImageDrawable(Utils.getThemeDrawable(getMainActivity(), item.getDrawableAttr()));
			// Must stay in step with the click listener above, which reads this tag.
			imageView.setTag(item);
			// The activated state is how a selected row is drawn.
			v.setActivated(selectedItems.contains(item));
			return v;
		}
		
		QueueManager.Transfer[] getSelectedItems() {
			return selectedItems.toArray(new QueueManager.Transfer[selectedItems.size()]);
		}
		
		QueueManager.Transfer[] getSelectedItemsOrdered() {
			QueueManager.Transfer[] selectedItems = getSelectedItems();
			Arrays.sort(selectedItems, comparator);
			return selectedItems;
		}
		
		boolean hasItemsWithStatus(QueueManager.Status status) {
			for(QueueManager.Transfer item : items) {
				if(item.getStatus().equals(status)) return true;
			}
			return false;
		}

		boolean hasSelectedItemsWithStatus(QueueManager.Status status) {
			for(QueueManager.Transfer item : selectedItems) {
				if(item.getStatus().equals(status)) return true;
			}
			return false;
		}
		
		boolean hasSelection() {
			return selectedItems.size() > 0;
		}

		boolean haveAllSelectedItemsStatus(QueueManager.Status status) {
			for(QueueManager.Transfer item : selectedItems) {
				if(!item.getStatus().equals(status)) return false;
			}
			return true;
		}

		void loadItems() {
			items.clear();
			Collections.addAll(items, App.instance().getQueueManager().getQueue());
		}
		
		/**
		 * Every notify first reloads items from the queue manager. Selection changes therefore
		 * also pick up queue changes.
		 */
		@Override
		public void notifyDataSetChanged() {
			loadItems();
			super.notifyDataSetChanged();
		}

		void select(QueueManager.Transfer item) {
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
		
		void selectRange(QueueManager.Transfer item) {
			Utils.selectRange(items, selectedItems, item);
			notifyDataSetChanged();
			onSelectionChanged();
		}

		void setSelectionStatus(QueueManager.Status status) {
			for(QueueManager.Transfer item : selectedItems) {
				item.setStatus(status);
			}
		}
		
		void toggle(QueueManager.Transfer item) {
			if(selectedItems.contains(item)) {
				selectedItems.remove(item);
			} else {
				selectedItems.add(item);
			}
			notifyDataSetChanged();
			onSelectionChanged();
		}
		
		/**
		 * Updates only the rows on screen, in place, so the list is not rebuilt every tick. Each
		 * child is found by offset: if the first visible position is 4, the item at 6 is child 2.
		 */
		void updateActive() {
			QueueManager.Transfer[] activeItems = getItemsWithStatus(QueueManager.Status.ACTIVE);
			if(activeItems.length == 0) return;
			int firstListItemPosition = listView.getFirstVisiblePosition();
			int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
			for(QueueManager.Transfer item : activeItems) {
				int index = items.indexOf(item);
				if(index < firstListItemPosition || index > lastListItemPosition) continue;
				View itemView = listView.getChildAt(index - firstListItemPosition);
				TextView infoTextView = (TextView) itemView.findViewById(R.id.info_text_view);
				ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
				updateActive(item, infoTextView, progressBar);
			}
		}
		
		void updateActive(QueueManager.Transfer item, TextView infoTextView, ProgressBar progressBar) {
			QueueManager.ActiveStatus activeStatus = item.getActiveStatus();
			// With no active status, the row is left as it was drawn last.
			if(activeStatus == null) return;
			if(activeStatus.equals(QueueManager.ActiveStatus.TRANSFERRING)) {
				// Layout of the array: 0 is current, 1 is skipped, 2 is total (may be null when
				// unknown), 3 is rate.
				Long[] progress = item.getProgress(true);
				long currentValue = progress[0];
				long skipped = progress[1];
				Long totalValue = progress[2];
				long rate = progress[3];
				infoTextView.setText(Utils.formatTransferInfo(item.startTime(), totalValue, currentValue, skipped, rate));
				// An unknown total shows an indeterminate bar instead of a fraction.
				if(totalValue != null) {
					progressBar.setIndeterminate(false);
					// Rows that were skipped count as done. For example, current 300, skipped 200
					// and total 1000 give 0.5 × 10000 = 5000, so the bar is half full.
					int progressValue = (int) Math.round(((double) (currentValue + skipped) / totalValue) * PROGRESS_MAX);
					progressBar.setProgress(progressValue);
				} else {
					progressBar.setIndeterminate(true);
				}
			} else {
				// Any non-transferring status other than CONNECTING is shown as finding files.
				int textRes = activeStatus.equals(QueueManager.ActiveStatus.CONNECTING) ? R.string.connecting : R.string.finding_files;
				infoTextView.setText(textRes);
				progressBar.setIndeterminate(true);
			}
			infoTextView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Set in onCreate. getInstance throws until then.
	 */
	private static QueueFragment instance;
	private Adapter adapter;
	private ListView listView;
	private Timer timer;

	@Override
	public boolean handleBackPress() {
		// Back first clears the selection and consumes the press. Only with no selection does it
		// fall through.
		if(adapter.hasSelection()) {
			adapter.deselectAll();
			refreshActionBar();
			return true;
		}
		return false;
	}
	
	@Override
	protected int getTitleRes() {
		return R.string.queue;
	}
	
	@Override
	public void handleAction(int actionId) {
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
		return adapter.hasItemsWithStatus(QueueManager.Status.FINISHED);
	}
	
	public boolean hasWaitingItems() {
		return adapter.hasItemsWithStatus(QueueManager.Status.WAITING);
	}
	
	public boolean isEmpty() {
		return adapter.getCount() == 0;
	}
	
	public void onAdd(final QueueManager.Type type, final Site site, final String sourcePath, final String targetPath, final DirectoryItem[] items, final FileExistsAction fileExistsAction, final boolean start) {
		// The busy flag is set in onPreExecute and cleared in onPostExecute, so a second command
		// is turned away while one runs.
		if(isBusy(true)) return;
		new Task() {
			
			int added;
			
			@Override
			protected void onExecute() {
				TransferParams[] params = new TransferParams[items.length];
				for(int i = 0; i < items.length; i++) {
					TransferParams p = new TransferParams();
					p.type = type;
					p.site = site;
					p.sourcePath = sourcePath;
					p.targetPath = targetPath;
					p.sourceItem = items[i];
					p.fileExistsAction = fileExistsAction;
					params[i] = p;
				}
				added = App.instance().getQueueManager().add(params);
			}
			
			@Override
			protected void onPostExecute() {
				if(added > 0) {
					refresh();
					// Sends the start intent when asked to, or when the service is already
					// running.
					if(start || TransferService.isStarted()) startTransferService();
				}
				// Switch to the queue tab.
				runOnUiThread(new MainRunnable() {
					@Override
					public void run(MainActivity activity) {
						// Index 3 is also the page the change listener in onCreateView watches
						// for.
						activity.setCurrentTab(3);
					}
				});
				setBusy(false);
			}
			
			@Override
			protected void onPreExecute() {
				setBusy(true);
			}
			
		}.execute();
	}
	
	private void onDelete() {
		if(isBusy(true)) return;
		removeItems(adapter.getSelectedItems());
	}
	
	private void onExclude() {
		if(isBusy(true)) return;
		new Task() {
			
			@Override
			protected void onExecute() {
				adapter.setSelectionStatus(QueueManager.Status.EXCLUDED);
			}
			
			@Override
			protected void onPostExecute() {
				adapter.notifyDataSetChanged();
				refreshActionBar();
				setBusy(false);
			}
			
			@Override
			protected void onPreExecute() {
				setBusy(true);
			}
			
		}.execute();
	}
	

	
	private void onInclude() {
		if(isBusy(true)) return;
		new Task() {
			
			@Override
			protected void onExecute() {
				adapter.setSelectionStatus(QueueManager.Status.WAITING);
			}
			
			@Override
			protected void onPostExecute() {
				adapter.notifyDataSetChanged();
				refreshActionBar();
				// The start intent is sent again only when the service is already running.
				// Including items never starts it by itself.
				if(TransferService.isStarted()) startTransferService();
				setBusy(false);
			}
			
			@Override
			protected void onPreExecute() {
				setBusy(true);
			}
			
		}.execute();
	}
	
	/**
	 * Callers check isBusy. This method does not, but it always clears the busy flag when done.
	 */
	private void removeItems(final QueueManager.Transfer... items) {
		new Task() {
			
			int removed;
			
			@Override
			protected void onExecute() {
				removed = App.instance().getQueueManager().remove(items);
			}
			
			@Override
			protected void onPostExecute() {
				// Selection entries are dropped only when the queue removed something. Null
				// entries are skipped.
				if(removed > 0) {
					for(QueueManager.Transfer item : items) {
						if(item != null) adapter.selectedItems.remove(item);
					}
				}
				adapter.notifyDataSetChanged();
				onSelectionChanged();
				refreshActionBar();
				setBusy(false);
			}
			
			@Override
			protected void onPreExecute() {
				setBusy(true);
			}
			
		}.execute();
	}
	
	public static QueueFragment getInstance() {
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
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				QueueManager.Transfer item = adapter.getItem(position);
				// Once anything is selected, a tap toggles the row. Otherwise it opens the
				// transfer info.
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
				QueueManager.Transfer item = adapter.getItem(position);
				// A long press starts a selection, or extends it as a range when one exists.
				if(adapter.hasSelection()) {
					adapter.selectRange(item);
				} else {
					adapter.select(item);
				}
				return true;
			}
		});
		setEmptyView(listView, R.string.empty);
		runOnUiThread(new MainRunnable() {
			@Override
			public void run(MainActivity activity) {
				activity.addPageChangeListener(new MainActivity.OnPageChangeListener() {
					@Override
					public void onPageChanged(int newPageIndex) {
						// Coming back to the queue tab rebuilds the action bar for the current
						// selection.
						if(newPageIndex == 3) {
							onSelectionChanged();
						}
					}
				});
				activity.notifyFragmentReady(QueueFragment.this);
			}
		});
		return view;
	}
	
	private void onDeleteFinished() {
		if(isBusy(true)) return;
		removeItems(adapter.getItemsWithStatus(QueueManager.Status.FINISHED));
	}
	
	private void onMoveToBottom() {
		if(isBusy(true)) return;
		new Task() {
			
			@Override
			protected void onExecute() {
				App.instance().getQueueManager().moveToBottom(adapter.getSelectedItemsOrdered());
			}
			
			@Override
			protected void onPostExecute() {
				adapter.notifyDataSetChanged();
				refreshActionBar();
				setBusy(false);
			}
			
			@Override
			protected void onPreExecute() {
				setBusy(true);
			}
			
		}.execute();
	}
	
	private void onMoveToTop() {
		if(isBusy(true)) return;
		new Task() {
			
			@Override
			protected void onExecute() {
				App.instance().getQueueManager().moveToTop(adapter.getSelectedItemsOrdered());
			}
			
			@Override
			protected void onPostExecute() {
				// Skips view updates when the fragment is no longer attached. The busy flag is
				// still cleared.
				if(isAdded()) {
					adapter.notifyDataSetChanged();
					refreshActionBar();
				}
				setBusy(false);
			}
			
			@Override
			protected void onPreExecute() {
				setBusy(true);
			}
			
		}.execute();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The timer runs only while the fragment is resumed.
		stopTimer();
	}
	
	private void onPauseCommand() {
		if(isBusy(true)) return;
		pauseTransferService();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restarted only when the service is running, since there is nothing to refresh otherwise.
		if(TransferService.isStarted()) startTimer();
	}

	public void onResumeCommand() {
		if(isBusy(true)) return;
		resumeTransferService();
	}

	private void onSelectionChanged() {
		refreshActionBar();
	}
	
	private void onSelectAll() {
		if(isBusy(true)) return;
		adapter.selectAll();
	}
	
	private void onStartQueue() {
		if(isBusy(true)) return;
		startTransferService();
	}
	
	private void onStopCommand() {
		if(isBusy(true)) return;
		stopTransferService();
	}
	
	@Override
	public void populateActionMenu(Menu menu, MenuInflater inflater) {
		if(adapter.hasSelection()) {
			inflater.inflate(R.menu.queue_context, menu);
			MenuItem deleteItem = menu.findItem(R.id.queue_delete_item);
			// Delete is hidden if any selected transfer is ACTIVE or FAILED.
			deleteItem.setVisible(!adapter.hasSelectedItemsWithStatus(QueueManager.Status.ACTIVE) && !adapter.hasSelectedItemsWithStatus(QueueManager.Status.FAILED));
			MenuItem excludeItem = menu.findItem(R.id.queue_exclude_item);
			// Exclude needs every selected transfer WAITING. Include needs every one EXCLUDED.
			excludeItem.setVisible(adapter.haveAllSelectedItemsStatus(QueueManager.Status.WAITING));
			MenuItem includeItem = menu.findItem(R.id.queue_include_item);
			includeItem.setVisible(adapter.haveAllSelectedItemsStatus(QueueManager.Status.EXCLUDED));
			MenuItem moveToTopItem = menu.findItem(R.id.queue_move_to_top_item);
			moveToTopItem.setVisible(adapter.canMoveToTop());
			MenuItem moveToBottomItem = menu.findItem(R.id.queue_move_to_bottom_item);
			moveToBottomItem.setVisible(adapter.canMoveToBottom());
		} else {
			inflater.inflate(R.menu.queue, menu);
			// An empty queue hides every command in this menu.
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
				// While the service runs, start is hidden, and only one of pause or resume shows.
				if(TransferService.isStarted()) {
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
		refreshActionBar();
	}
	
	private void showInfo(QueueManager.Transfer item) {
		showDialog(new TransferInfoDialogWrapper(item));
	}

	private void startTimer() {
		// Calling this twice keeps a single timer. It fires at once, then every 1000 ms.
		if(timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the timer's own thread, so view updates are posted to the
					// UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.updateActive();
						}
					});
				}
			}, 0, 1000);
		}
	}
	
	public void pauseTransferService() {
		App.instance().startService(new Intent(App.instance(), TransferService.class).setAction(TransferService.ACTION_PAUSE));
	}
	
	public void resumeTransferService() {
		App.instance().startService(new Intent(App.instance(), TransferService.class).setAction(TransferService.ACTION_RESUME));
	}
	
	public void startTransferService() {
		App.instance().startService(new Intent(App.instance(), TransferService.class));
		startTimer();
	}
	
	private void stopTimer() {
		// The timer is cleared to null so startTimer can create a new one later.
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	public void stopTransferService() {
		App.instance().stopService(new Intent(App.instance(), TransferService.class));
		stopTimer();
	}
	
}
