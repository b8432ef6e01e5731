package com.melvenia.ftpclientlibrary;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutFragment extends AppFragment {
	private String aboutMessage;
	/**
	 * Major is 0 or a number without a leading zero, and minor is one or two digits without a
	 * leading zero. An optional suffix is a, b or r followed by 1 to 99. For "2.5b3", group 1 is
	 * "2.5", group 2 is "b" and group 3 is "3".
	 */
	private final String versionRegex = "((?:0|[1-9][0-9]*)\\.(?:0|[1-9][0-9]?))(?:([abr])([1-9][0-9]?))?";
	/**
	 * The anchors force the whole name to match, so "2.5.1" or "2.05" fails and getVersionString
	 * throws.
	 */
	private final Pattern versionPattern = Pattern.compile('^' + versionRegex + '$');

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.about_fragment, container);
		TextView aboutTextView = (TextView) root.findViewById(R.id.about_text_view);
		@SuppressWarnings("deprecation")
		Spanned html = Html.fromHtml(aboutMessage);
		aboutTextView.setText(html);
		// LinkMovementMethod makes the links in the rendered HTML respond to taps.
		aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());
		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aboutMessage = AppUtils.getText(R.string.about_message_s7,
				getVersionString(),
				AppUtils.formatDateTime(App.getInstance().getBuildTime()),
				AppUtils.getString(R.string.support_uri),
				AppUtils.getString(R.string.changelog_uri),
				AppUtils.getString(R.string.osl_uri),
				AppUtils.getString(R.string.privacy_uri),
				AppUtils.getString(R.string.copyright));
	}

	public final String getVersionString() {
		String version;
		{
			version = App.getInstance().getVersionName();
			Matcher versionMatcher = versionPattern.matcher(version);
			if (!versionMatcher.find()) {
				throw new RuntimeException();
			}
			// Group 2 holds the pre-release letter: r = revision, b = beta, a = alpha
			if (versionMatcher.group(2) != null) {
				// Only the suffix is localized, and the number is passed as its argument. "2.5b3"
				// becomes "2.5" plus beta_s filled with "3", and "2.5" with no suffix is kept
				// unchanged.
				version = versionMatcher.group(1) + AppUtils.getText(
						versionMatcher.group(2).equals("r") ? R.string.revision_s :
								versionMatcher.group(2).equals("b") ? R.string.beta_s :
										R.string.alpha_s, versionMatcher.group(3));
			}
		}
		// The debug suffix goes after any pre-release text, so it is always last.
		if (App.getInstance().isDebug()) {
			version += AppUtils.getString(R.string.debug_suffix);
		}
		return version;
	}
}
