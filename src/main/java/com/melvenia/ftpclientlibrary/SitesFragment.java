/*
 * Tab page that lists the saved sites from the database and acts on them. Tapping a site connects
 * the remote browser page, and a long press starts multi-select, which switches the tab menu to
 * selection actions. Clear, delete, clone, export and import go through confirmation or input
 * dialogs and end with reloadSites, which rereads the database, drops the selection and rebuilds
 * the menu. Editing and creating open SiteEditorActivity, and a local broadcast with the site
 * editor action triggers a reload. Most actions first refuse while checkBusy is true, and import
 * runs as a BackgroundTask that holds the busy count. Sibling pages at positions 1 and 2 are used
 * as LocalBrowser and RemoteBrowser.
 */
package com.melvenia.ftpclientlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public final class SitesFragment extends ProgressFragment {

	/**
	 * Registered in onCreate and unregistered in onDestroy through the activity's
	 * LocalBroadcastManager.
	 */
	private BroadcastReceiver receiver;

	/**
	 * Built in onCreate, before onCreateView attaches it to the list; menu, back and tip code read
	 * it without a null check.
	 */
	private SiteAdapter siteAdapter;

	/**
	 * Called when local broadcast is received.
	 */

	private void onSitesChanged() {

		reloadSites();
	}

	private void confirmClearSites() {

		if (checkBusy(true)) {
			return;
		}

		showDialog(new MessageDialog(
				AppUtils.getString(R.string.confirm),
				AppUtils.getString(R.string.confirm_clear_sites),
				null,
				AppUtils.getString(R.string.clear),
				AppUtils.getString(R.string.cancel),
				null,
				new MessageDialog.ChoiceCallback() {

			@Override
			public void onChoice(int which) {

				// Any other button or a cancel leaves the sites untouched.
				if (which != DialogInterface.BUTTON_POSITIVE) {
					return;
				}

				// Removes every stored site; the reload then empties the list, and the rebuilt
				// menu hides export and clear.
				App.getInstance().getDbManager().deleteSites();

				reloadSites();
			}
		}));
	}

	private void cloneSite() {

		if (checkBusy(true)) {
			return;
		}

		// Clone is offered only when exactly one site is selected (see onCreateTabMenu), so index
		// 0 is that site.
		final String siteName = siteAdapter.getSelectedSites()[0].getName();

		String defaultValue = siteName + AppUtils.getString(R.string.clone_suffix);

		// Looks for an unused default name: first the plain clone suffix, then the numbered suffix
		// with 2, 3 and so on; e.g. if the plain name and the one numbered 2 both exist, the loop
		// stops at 3.
		for (int i = 2; App.getInstance().getDbManager().siteExists(defaultValue); i++) {

			defaultValue = siteName + AppUtils.getText(R.string.clone_suffix_d, i);
		}

		showDialog(new InputDialog(
				AppUtils.getString(R.string.clone),
				null,
				defaultValue,
				AppUtils.getString(R.string.name),
				AppUtils.getString(R.string.clone),
				new InputDialog.InputListener() {

			@Override
			public void onConfirm(InputDialog dialog) {

				// Dismissed before cloning, so a failure shows the error dialog on its own.
				dialog.dismiss();

				String name = dialog.getText();

				if (!App.getInstance().getDbManager().cloneSite(siteName, name)) {

					showDialog(new MessageDialog(R.string.error, R.string.cannot_clone_site));
					return;
				}

				reloadSites();
			}

			@Override
			public boolean isValid(InputDialog dialog) {

				String name = dialog.getText();

				// Rejects leading or trailing spaces, an empty name and any name already in use;
				// e.g. " web" fails the trim check, so cloneSite never sees it.
				return name.equals(name.trim()) && !name.equals("") && !App.getInstance().getDbManager().siteExists(name);
			}
		}));
	}

	private void confirmDeleteSites() {

		if (checkBusy(true)) {
			return;
		}

		// Sorted snapshot taken when the dialog is built; the deletion uses this array even if the
		// selection changes while the dialog is open.
		final Site[] sites = siteAdapter.getSelectedSitesSorted();

		showDialog(new MessageDialog(
				AppUtils.getString(R.string.confirm),
				AppUtils.getText(sites.length == 1 ? R.string.confirm_delete_site_d : R.string.confirm_delete_sites_d, sites.length),
				null,
				AppUtils.getString(R.string.delete),
				AppUtils.getString(R.string.cancel),
				null,
				new MessageDialog.ChoiceCallback() {

					@Override
					public void onChoice(int which) {

						if (which != DialogInterface.BUTTON_POSITIVE) {
							return;
						}

						// Follows a begin, mark successful, end pattern: if a deleteSite throws,
						// setTransactionSuccessful is skipped while endTransaction still runs in
						// the finally block.
						App.getInstance().getDbManager().beginTransaction();

						try {

							for (Site site : sites) {

								App.getInstance().getDbManager().deleteSite(site.getName());
							}

							App.getInstance().getDbManager().setTransactionSuccessful();

						} finally {

							App.getInstance().getDbManager().endTransaction();
						}

						reloadSites();
					}
				}
		));
	}

	private void editSite() {

		if (checkBusy(true)) {
			return;
		}

		MainActivity activity = getMainActivity();

		if (activity == null) {
			return;
		}

		RemoteBrowser remoteBrowser = findPage(2);

		if (remoteBrowser == null) {
			return;
		}

		// Edit is offered only for a single selection, so index 0 is that site.
		Site site = siteAdapter.getSelectedSites()[0];

		//----------

		Intent intent = new Intent(activity, SiteEditorActivity.class);

		intent.putExtra(AppConstants.nameExtra, site.getName());

		// Tells the editor whether this is the site the remote browser is connected to now,
		// compared by name.
		intent.putExtra(AppConstants.connectedExtra, remoteBrowser.isConnected() && remoteBrowser.getSite().getName().equals(site.getName()));

		startActivity(((BaseActivity) getActivity()).prepareIntent(intent));
	}

	private void exportSites() {

		if (checkBusy(true)) {
			return;
		}

		showDialog(new InputDialog(
				AppUtils.getString(R.string.export),
				AppUtils.getText(R.string.folder_s, AppUtils.getBackupDirectory()),
				"sites-" + AppUtils.getTimestampName() + ".gz",
				AppUtils.getString(R.string.file_name),
				AppUtils.getString(R.string.export),
				new InputDialog.InputListener() {

					@Override
					public void onConfirm(InputDialog dialog) {

						dialog.dismiss();

						exportToFile(dialog.getText());
					}

					@Override
					public boolean isValid(InputDialog dialog) {

						return AppUtils.isValidName(dialog.getText());
					}
				}
		));
	}

	private void importSites() {

		if (checkBusy(true)) {
			return;
		}

		final File backupDir = new File(AppUtils.getBackupDirectory());
		// Created if absent so there is a folder to list; listFiles still returns null when the
		// path is not a readable directory, hence the check below.
		backupDir.mkdirs();

		File[] files = backupDir.listFiles();

		ArrayList<String> backupNames = new ArrayList<>();

		if (files != null) {

			// Newest first.
			Arrays.sort(files, new Comparator<File>() {

				public int compareByModified(File a, File b) {

					// Arguments are reversed so larger modification times come first; e.g. times
					// 100 and 200 sort as 200, 100.
					return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
				}

				@Override
				public int compare(File a, File b) {

					return compareByModified(a, b);
				}
			});

			for (File file : files) {

				// Subfolders are skipped; only regular files are offered.
				if (file.isFile()) {

					backupNames.add(file.getName());
				}
			}
		}

		//----------

		if (backupNames.size() == 0) {

			// Names the folder that was searched when there is nothing to import.
			showDialog(new MessageDialog(R.string.error, AppUtils.getText(R.string.no_export_data_s, backupDir.getPath())));
			return;
		}

		//----------

		final String[] backupNamesArray = backupNames.toArray(new String[backupNames.size()]);

		// The names are passed as the dialog's items; onChoice receives the chosen index, which
		// maps back into backupNamesArray in the same newest-first order.
		showDialog(new MessageDialog(AppUtils.getString(R.string.import_), null, backupNamesArray, null, AppUtils.getString(R.string.cancel), null, new MessageDialog.ChoiceCallback() {

			@Override
			public void onChoice(int which) {

				// Negative values are DialogInterface button codes such as cancel, not list
				// positions.
				if (which < 0) {

					return;
				}

				String backupName = backupNamesArray[which];

				importFromFile(AppUtils.joinPath(backupDir.getPath(), backupName));
			}
		}));
	}

	private void manageBackups() {

		MainActivity activity = getMainActivity();

		if (activity == null) {
			return;
		}

		// Backups are browsed in the local browser page, so that page's busy state is the one
		// checked instead of this page's.
		final LocalBrowser localBrowser = findPage(1);

		if (localBrowser == null) {
			return;
		}

		if (localBrowser.checkBusy(true)) {
			return;
		}

		//----------

		final File backupDir = new File(AppUtils.getBackupDirectory());
		backupDir.mkdirs();

		// Switches the pager to the local browser before navigating there.
		activity.selectPage(1);

		localBrowser.navigateTo(backupDir.getPath(), new AbstractBrowserFragment.BooleanCallback() {

			@Override
			public void onResult(boolean success) {

				if (!success) {
					return;
				}

				// Checked again inside the callback, since the fragment may have detached by the
				// time it runs.
				MainActivity activity = getMainActivity();

				if (activity == null) {
					return;
				}

				RemoteBrowser remoteBrowser = findPage(2);

				if (remoteBrowser == null) {
					return;
				}

				// Remote sync is turned off only after a successful navigation and only while both
				// the activity and the remote page are present.
				remoteBrowser.disableSync();
			}
		});
	}

	private void newSiteFromSession() {

		if (checkBusy(true)) {
			return;
		}

		RemoteBrowser remoteBrowser = findPage(2);
		LocalBrowser localBrowser = findPage(1);

		// Both pages are needed: the site comes from the remote one and the local folder from the
		// local one.
		if (remoteBrowser == null || localBrowser == null) {
			return;
		}

		//----------

		Site site = new Site(remoteBrowser.getSite());

		site.setName("");
		site.setLocalDirectory(localBrowser.getCurrentPath());
		site.setRemoteDirectory(remoteBrowser.getCurrentPath());

		//----------

		Intent intent = new Intent(getMainActivity(), SiteEditorActivity.class);

		intent.putExtra(AppConstants.nameExtra, "");

		intent.putExtra(AppConstants.siteExtra, site);

		startActivity(((BaseActivity) getActivity()).prepareIntent(intent));
	}

	private void newSite() {

		if (checkBusy(true)) {
			return;
		}

		Intent intent = new Intent(getMainActivity(), SiteEditorActivity.class);

		intent.putExtra(AppConstants.nameExtra, "");

		startActivity(((BaseActivity) getActivity()).prepareIntent(intent));
	}

	//----------

	private void reloadSites() {

		// reload already clears the selection and refreshes the menu; invalidateMenu is then
		// called once more.
		siteAdapter.reload();

		invalidateMenu();
	}

	private void refreshMenu() {

		invalidateMenu();
	}

	//----------

	private void exportToFile(String name) {

		String backupDir = AppUtils.getBackupDirectory();

		// Creates the backup folder if absent before the export writes into it.
		new File(backupDir).mkdirs();

		String path = AppUtils.joinPath(backupDir, name);

		//----------

		int count = App.getInstance().getDbManager().exportSites(path);

		// A count of -1 signals failure. A count, even zero, is reported as success.
		if (count != -1) {

			showStatusMessage(AppUtils.getQuantityText(R.plurals.sites_exported_d, count, count), Snackbar.LENGTH_LONG);

		} else {

			showDialog(new MessageDialog(R.string.error, R.string.export_failed));
		}
	}

	private void importFromFile(final String path) {

		new BackgroundTask() {

			// Set by doInBackground and read by onPostExecute; a reload happens only when first is
			// above zero, and both numbers go into the status text, with second choosing the
			// plural.
			Pair<Integer, Integer> result;

			@Override
			protected void doInBackground() {

				result = App.getInstance().getDbManager().importSites(new File(path));
			}

			@Override
			protected void onPostExecute() {

				if (result.first > 0) {

					reloadSites();
				}

				// Matches the setBusy(true) in onPreExecute, which runs on the calling thread
				// before the worker starts.
				setBusy(false);

				showStatusMessage(AppUtils.getText(R.string.imported_d_d_s, String.valueOf(result.first), String.valueOf(result.second), AppUtils.getQuantityText(R.plurals.sites, result.second)), Snackbar.LENGTH_LONG);
			}

			@Override
			protected void onPreExecute() {

				setBusy(true);
			}

		}.execute();
	}

	//----------

	@Override
	public boolean handleBackPress() {

		// Back first drops an active selection; only with nothing selected does the press go on to
		// the caller.
		if (siteAdapter.selectedSites.size() > 0) {

			siteAdapter.clearSelection();

			refreshMenu();

			return true;
		}

		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View layout = inflater.inflate(R.layout.sites, container, false);

		ListView listView = (ListView) layout.findViewById(R.id.list_view);

		//----------

		AppUtils.setEmptyMessage(getActivity(), listView, R.string.no_sites);

		//----------

		listView.setAdapter(siteAdapter);

		// Reloaded each time the view is built, which also resets any selection.
		siteAdapter.reload();

		//----------

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Any tap on the list counts as user interaction for the tip system.
				onListInteraction();

				Site site = siteAdapter.getSite(position);

				//----------

				if (siteAdapter.hasSelection()) {

					siteAdapter.toggleSelection(site);

				} else {

					// Fetches the site again from the database by name and connects with that
					// object rather than the list's.
					Site fullSite = App.getInstance().getDbManager().getSite(site.getName());

					openSite(fullSite);
				}
			}

		});

		//----------

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				onListInteraction();

				Site site = siteAdapter.getSite(position);

				if (siteAdapter.hasSelection()) {

					// With a selection already present, a long press goes to
					// AppUtils.updateSelection with the whole list; otherwise it starts the
					// selection with this site.
					siteAdapter.updateSelection(site);

				} else {

					siteAdapter.selectSite(site);
				}

				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		//----------

		return layout;
	}

	@Override
	protected int getTitleResId() {

		return R.string.sites;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//----------

		siteAdapter = new SiteAdapter();

		//----------

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				onSitesChanged();
			}
		};

		//----------

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter(AppConstants.siteEditorAction));
	}

	@Override
	public void showTips(final MainActivity activity, final SettingsManager tipTracker) {

		//----------

		showAppMenuTip(activity, tipTracker);

		showNewSiteTip(activity, tipTracker);
	}

	//----------

	private class SiteAdapter extends BaseAdapter {

		final ArrayList<Site> allSites = new ArrayList<>();
		final ArrayList<Site> selectedSites = new ArrayList<>();

		/**
		 * Position in the sorted allSites list; throws for a position out of range.
		 */
		public Site getSite(int position) {

			return allSites.get(position);
		}

		void clearSelection() {

			selectedSites.clear();

			notifyDataSetChanged();
		}

		void selectSite(Site site) {

			// A site already selected is ignored and causes no redraw.
			if (!selectedSites.contains(site)) {

				selectedSites.add(site);

				notifyDataSetChanged();

				refreshMenu();
			}
		}

		void updateSelection(Site site) {

			AppUtils.updateSelection(allSites, selectedSites, site);

			notifyDataSetChanged();

			refreshMenu();
		}

		Site[] getSelectedSites() {

			return selectedSites.toArray(new Site[selectedSites.size()]);
		}

		/**
		 * Adds or removes the site, then redraws and rebuilds the menu so selection actions follow
		 * the count; e.g. removing the last selected site switches back to the plain menu.
		 */
		void toggleSelection(Site site) {

			if (selectedSites.contains(site)) {

				selectedSites.remove(site);

			} else {

				selectedSites.add(site);
			}

			notifyDataSetChanged();

			refreshMenu();
		}

		/**
		 * Sorted copy of the selection; the selectedSites list keeps its own order.
		 */
		Site[] getSelectedSitesSorted() {

			Site[] result = getSelectedSites();

			AppUtils.sortSites(result);

			return result;
		}

		int getSelectedCount() {

			return selectedSites.size();
		}

		boolean hasSelection() {

			return getSelectedCount() > 0;
		}

		void reload() {

			allSites.clear();
			// The selection is emptied along with the list, so a reload always ends with nothing
			// selected.
			selectedSites.clear();

			Site[] sites = App.getInstance().getDbManager().getSites();

			// A null result from getSites is treated as no sites.
			if (sites != null) {

				AppUtils.sortSites(sites);

				Collections.addAll(allSites, sites);
			}

			notifyDataSetChanged();

			refreshMenu();
		}

		//----------

		@Override
		public int getCount() {

			return allSites.size();
		}

		@Override
		public Object getItem(int position) {

			return getSite(position);
		}

		@Override
		public long getItemId(int position) {

			// Ids are positions, so they change when the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imageView;

			if (convertView != null) {

				imageView = (ImageView) convertView.findViewById(R.id.image_view);

			} else {

				final MainActivity activity = getMainActivity();

				if (activity == null) {

					// A new row needs the activity's inflater, so inflating without one throws.
					throw new RuntimeException();
				}

				convertView = activity.getLayoutInflater().inflate(R.layout.sites_item, parent, false);

				imageView = (ImageView) convertView.findViewById(R.id.image_view);

				// The listener is attached once per inflated row and reads the site from the tag,
				// which every bind resets below, so a recycled row toggles its current site.
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Site site = (Site) v.getTag();

						toggleSelection(site);
					}
				});
			}

			Site site = allSites.get(position);

			((TextView) convertView.findViewById(R.id.name_text_view)).setText(site.getName());
			((TextView) convertView.findViewById(R.id.description_text_view)).setText(AppUtils.siteDescription(site));

			imageView.setTag(site);

			// The activated state marks selected rows; it is set on every bind so a recycled row
			// does not keep another row's state.
			convertView.setActivated(selectedSites.contains(site));

			return convertView;
		}
	}

	//----------

	public boolean showNewSiteTip(final MainActivity activity, SettingsManager tipTracker) {

		final String key = AppUtils.getString(R.string.tip_new_site);

		// The tip is queued only when isTipShown returns false.
		if (!tipTracker.isTipShown(key)) {

			activity.showTip(new ShowcaseTarget() {

				@Override
				public View getView() {

					// No target while the page is paused, hidden, not the current tab or in
					// selection mode.
					if (!isResumed() || isHidden() || !isActiveTab() || siteAdapter.hasSelection()) {

						return null;
					}

					return activity.findViewById(R.id.sites_new_site_item);
				}

			}, key, R.string.tip_new_site_text, 500);

			return true;
		}

		return false;
	}

	@Override
	public void onCreateTabMenu(Menu menu, MenuInflater inflater) {

		if (siteAdapter.hasSelection()) {

			inflater.inflate(R.menu.sites_context, menu);

			// Edit and clone act on one site, so they are hidden for two or more.
			if (siteAdapter.getSelectedCount() != 1) {

				menu.findItem(R.id.sites_edit_item).setVisible(false);
				menu.findItem(R.id.sites_clone_item).setVisible(false);
			}

		} else {

			inflater.inflate(R.menu.sites, menu);

			//----------

			if (isEmpty()) {

				menu.findItem(R.id.sites_export_item).setVisible(false);
				menu.findItem(R.id.sites_clear_item).setVisible(false);
			}

			//----------

			RemoteBrowser remoteBrowser = findPage(2);

			// New-from-session copies the remote browser's site, so it is shown only while that
			// page is connected.
			if (remoteBrowser == null || !remoteBrowser.isConnected()) {

				menu.findItem(R.id.sites_new_from_session_item).setVisible(false);
			}
		}
	}

	public boolean showAppMenuTip(final MainActivity activity, final SettingsManager tipTracker) {

		String key = AppUtils.getString(R.string.tip_app_menu);

		// Queues a tip pointing at the toolbar and returns true, or returns false when the tip was
		// already shown.
		if (!tipTracker.isTipShown(key)) {

			activity.showTip(new ShowcaseTarget() {

				@Override
				public View getView() {

					// Targets the toolbar's child at index 1 only while the page is resumed,
					// visible and the current tab, else null.
					return (isResumed() && !isHidden() && isActiveTab() ? ((Toolbar) activity.findViewById(R.id.toolbar)).getChildAt(1): null);
				}

			}, key, R.string.tip_app_menu_text, 500);

			return true;
		}

		return false;
	}

	@Override
	public void onMenuAction(int itemId) {

		// Ids not listed here are ignored.
		if (itemId == R.id.sites_new_site_item) {

			newSite();

		} else if (itemId == R.id.sites_clear_item) {

			confirmClearSites();

		} else if (itemId == R.id.sites_export_item) {

			exportSites();

		} else if (itemId == R.id.sites_import_item) {

			importSites();

		} else if (itemId == R.id.sites_manage_backups_item) {

			manageBackups();

		} else if (itemId == R.id.sites_new_from_session_item) {

			newSiteFromSession();

		} else if (itemId == R.id.sites_edit_item) {

			editSite();

		} else if (itemId == R.id.sites_clone_item) {

			cloneSite();

		} else if (itemId == R.id.sites_delete_item) {

			confirmDeleteSites();
		}
	}

	//----------

	public void openSite(Site site) {

		// Prompts for credentials only when the site's own settings require it.
		connectToSite(site, false);
	}

	public void connectToSite(final Site site, boolean forceDialog) {

		if (checkBusy(true)) {
			return;
		}

		//----------

		final RemoteBrowser remoteBrowser = findPage(2);

		//----------

		if (remoteBrowser == null || remoteBrowser.checkBusy(true)) {

			return;
		}

		//----------

		if (remoteBrowser.isConnected()) {

			// An open session is dropped before the other checks, so it ends even if this
			// connection is then refused for an unavailable protocol.
			remoteBrowser.disconnectSession();
		}

		//----------

		if (!site.getProtocol().isAvailable()) {

			// Protocols reported unavailable lead to the pro feature dialog instead of a
			// connection.
			App.getInstance().showProFeatureDialog(this);
			return;
		}

		//----------

		if (!Charset.availableCharsets().containsKey(site.getCharacterEncoding())) {

			// An encoding the runtime does not know falls back to ISO-8859-1; this changes the
			// passed Site object.
			site.setCharacterEncoding("ISO-8859-1");
		}

		//----------

		if (forceDialog || site.getAlwaysPromptForCredentials() || (site.getPassword().equals("") && site.getProtocol().usesPassword())) {

			CredentialsDialog dialog = new CredentialsDialog(site, new CredentialsDialog.OnConnectListener() {

				@Override
				public void onConnect() {

					remoteBrowser.connectTo(site);
				}
			});

			showDialog(dialog);
		} else {

			remoteBrowser.connectTo(site);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregisters the receiver registered in onCreate so it gets no broadcasts after the
		// fragment is destroyed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	public boolean isEmpty() {

		// Counts the adapter's loaded list, so it reflects the last reload.
		return siteAdapter.getCount() == 0;
	}

	/**
	 * The duration is a Snackbar duration; nothing shows while the page has no MainActivity.
	 */
	private void showStatusMessage(String text, int duration) {

		MainActivity activity = getMainActivity();

		if (activity != null) {

			activity.showStatus(text, duration);
		}
	}

	/**
	 * A touch on the list counts as user interaction: a tip on screen is hidden and the next due
	 * one may show.
	 */
	private void onListInteraction() {

		MainActivity activity = getMainActivity();

		if (activity != null) {

			activity.notifyUserInteraction();
		}
	}
}
