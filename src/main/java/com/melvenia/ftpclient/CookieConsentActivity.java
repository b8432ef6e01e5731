/*
 * Shows the cookie consent screen. One button opens a details page whose URI is built from a
 * localized string and the device language. The other records consent and moves on to the main
 * activity. The "cookies_consented" flag written here is the one
 * FtpClientApplication.canStartMainActivity reads, so accepting ends the redirect to this screen.
 */
package com.melvenia.ftpclient;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.melvenia.ftpclientlibrary.App;
import com.melvenia.ftpclientlibrary.AppUtils;
import com.melvenia.ftpclientlibrary.BaseActivity;
import com.melvenia.ftpclientlibrary.MainActivity;

import java.util.Locale;

public final class CookieConsentActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cookie_consent);
		setTitle(R.string.cookies);

		View seeDetailsButton = findViewById(R.id.see_details_button);
		if (seeDetailsButton == null) {
			throw new RuntimeException();
		}
		seeDetailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(AppUtils.getText(R.string.details_uri_s, Locale.getDefault().getLanguage()))));
			}
		});

		View acceptButton = findViewById(R.id.accept_button);
		if (acceptButton == null) {
			throw new RuntimeException();
		}
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// apply() updates the in-memory preferences at once and writes to disk later, so
				// the flag is already set when MainActivity checks it just below.
				App.getInstance().getSettings().getPreferences().edit().putBoolean("cookies_consented", true).apply();
				startActivity(new Intent(CookieConsentActivity.this, MainActivity.class));
				// Finishing removes the consent screen from the back stack, so Back from the main
				// activity does not return here.
				finish();
			}
		});
	}
}
