package com.melvenia.ftpclientlibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

/**
 * About screen; the App instance may add its own views to the layout.
 */
public final class AboutActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(AppResources.StringIds.about);
		setContentView(AppResources.LayoutIds.about_activity);
		getSupportActionBar().a(true);

		// Runs after setContentView so getLayout and getAboutFragment can find their views.
		App.getInstance().setUpAboutActivity(this);
	}

	@SuppressWarnings("MethodDoesntCallSuperMethod")
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean wasHandled;
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			// Up navigation restarts MainActivity and closes this screen; other items are reported
			// as not handled.
			startActivity(new Intent(this, MainActivity.class));
			finish();
			wasHandled = true;
			break;
		default:
			wasHandled = false;
		}
		return wasHandled;
	}

	public AppFragment getAboutFragment() {
		return (AppFragment) getSupportFragmentManager().findFragmentById(AppResources.IdRes.aboutFragment);
	}

	public LinearLayout getLayout() {
		return (LinearLayout) findViewById(AppResources.IdRes.layout);
	}
}
