/*
 * Shows the about screen with an Up button that returns to the main activity. After the layout is
 * set, it hands itself to App.setUpAboutActivity. That hook may add views through getLayout and
 * reach the about fragment through getAboutFragment.
 */
package com.melvenia.ftpclientlibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

public final class AboutActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.about);
		setContentView(R.layout.about_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// This must come after setContentView, because the hook looks up the layout and the
		// fragment by id.
		App.getInstance().setUpAboutActivity(this);
	}

	@SuppressWarnings("MethodDoesntCallSuperMethod")
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean wasHandled;
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			// Up starts MainActivity explicitly and finishes, instead of relying on the back
			// stack. Other menu items return false and are left unhandled.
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
		return (AppFragment) getSupportFragmentManager().findFragmentById(R.id.about_fragment);
	}

	public LinearLayout getLayout() {
		return (LinearLayout) findViewById(R.id.layout);
	}
}
