/*
 * Supplies the free edition's answers to the App hooks. Pro checks, item open and item edit checks
 * all return false. The pro-feature dialog and the about screen's upgrade button both lead to
 * openStore. The main activity gets an extra view appended under R.id.ad_view when it is created,
 * and its pause, resume and destroy hooks look that view up again by id to forward the call. The
 * main activity may start only once cookie consent is stored; otherwise the user is sent to
 * CookieConsentActivity first.
 */
package com.melvenia.ftpclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.e_2;
import com.melvenia.ftpclientlibrary.AboutActivity;
import com.melvenia.ftpclientlibrary.App;
import com.melvenia.ftpclientlibrary.AppFragment;
import com.melvenia.ftpclientlibrary.DirectoryItem;
import com.melvenia.ftpclientlibrary.LocalBrowser;
import com.melvenia.ftpclientlibrary.MainActivity;
import com.melvenia.ftpclientlibrary.MessageDialog;
import com.melvenia.ftpclientlibrary.Site;

public final class FtpClientApplication extends App {
	@Override
	public long getBuildTime() {
		// Returned as a fixed value, which AboutFragment passes to AppUtils.formatDateTime for the
		// about text.
		return 1478500367389L;
	}

	@Override
	public String getAppName() {
		return getString(R.string.app_name);
	}

	@Override
	public void showProFeatureDialog(final AppFragment fragment) {
		// The dialog has an install button and a cancel button. Only the positive choice acts, by
		// opening the store; cancel only closes the dialog.
		fragment.showDialog(new MessageDialog(null, getString(R.string.pro_feature), null, getString(R.string.install),
				getString(R.string.cancel), null, new MessageDialog.ChoiceCallback() {
			@Override
			public void onChoice(int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					openStore(fragment);
				}
			}
		}));
	}

	private void openStore(AppFragment fragment) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.store_uri)));
		// If no installed app can handle the store URI, the ActivityNotFoundException is caught
		// and an error dialog is shown on the same fragment instead of crashing.
		try {
			fragment.getActivity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			fragment.showDialog(new MessageDialog(R.string.error, R.string.cannot_start_market_activity));
		}
	}

	@Override
	public boolean isDebug() {
		// Because this is false, AboutFragment.getVersionString never appends the debug suffix.
		return false;
	}

	@Override
	public Site getSiteForUri(Uri uri) {
		return null;
	}

	@Override
	public void setUpAboutActivity(final AboutActivity activity) {
		// Called from AboutActivity.onCreate after setContentView, so getLayout already finds the
		// inflated layout.
		LinearLayout layout = activity.getLayout();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.mediumTextSize);
		Button upgradeButton = new Button(activity);
		upgradeButton.setLayoutParams(layoutParams);
		upgradeButton.setText(R.string.upgrade_to_pro);
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going through the about fragment lets openStore show its error dialog there if
				// no store app exists.
				openStore(activity.getAboutFragment());
			}
		});
		layout.addView(upgradeButton);
	}

	@Override
	public void onMainActivityCreate(MainActivity activity) {
		addAdView(activity);
	}

	@Override
	public void onMainActivityPause(MainActivity activity) {
		pauseAd(activity);
	}

	@Override
	public void onMainActivityResume(MainActivity activity) {
		// The view is found by the id that addAdView gave it. The null check covers a view tree
		// that does not hold it.
		e_2 adView = findAdView(activity);
		if (adView != null) {
			adView.b();
		}
	}

	@Override
	public void onMainActivityDestroy(MainActivity activity) {
		e_2 adView = findAdView(activity);
		if (adView != null) {
			adView.a();
		}
	}

	@Override
	public boolean isProVersion() {
		// False here marks the free edition; showProFeatureDialog is this edition's answer for pro
		// features.
		return false;
	}

	@Override
	public void onLocalBrowserCreate(LocalBrowser browser) {
		// Do nothing
	}

	@Override
	public void onLocalBrowserResume(LocalBrowser browser) {
		// Do nothing
	}

	@Override
	public void onLocalBrowserPause(LocalBrowser browser) {
		// Do nothing
	}

	@Override
	public boolean canOpenItem(DirectoryItem directoryItem) {
		// Returning false here and in canEditItem denies opening and editing for every item in
		// this edition.
		return false;
	}

	@Override
	public boolean canEditItem(DirectoryItem directoryItem) {
		return false;
	}

	private void addAdView(MainActivity activity) {
		// The new view is appended as the last child of outer_layout, below whatever that
		// container already holds.
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.outer_layout);
		e_2 adView = new e_2(this);
		// The id is what findAdView later uses to reach this same view from the other lifecycle
		// hooks.
		adView.setId(R.id.ad_view);
		adView.setAdSize(AdSize.g);
		adView.setAdUnitId(getString(R.string.ad_unit_id));
		container.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().b(AdRequest.a_4).build();
		adView.a(adRequest);
	}

	private void pauseAd(Activity activity) {
		e_2 adView = findAdView(activity);
		if (adView != null) {
			adView.c();
		}
	}

	/**
	 * The cast assumes that whatever has the ad_view id is the e_2 created in addAdView.
	 */
	private e_2 findAdView(Activity activity) {
		return (e_2) activity.findViewById(R.id.ad_view);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Loads AsyncTask on the main thread before any background use
		try {
			Class.forName(AsyncTask.class.getName());
		} catch (ClassNotFoundException e) {
			// A missing class is rethrown unchecked, so application start fails at once rather
			// than later.
			throw new RuntimeException();
		}
	}

	@Override
	public boolean canStartMainActivity(MainActivity activity) {
		// The flag defaults to false, so a first launch always goes to the consent screen.
		// Returning false tells the caller not to go on, and the consent screen starts
		// MainActivity again after acceptance.
		if (!App.getInstance().getSettings().getPreferences().getBoolean("cookies_consented", false)) {
			activity.startActivity(new Intent(activity, CookieConsentActivity.class));
			return false;
		}
		return true;
	}
}
