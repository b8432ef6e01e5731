package com.melvenia.ftpclientlibrary;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.TypedValue;

/**
 * Turns a log entry into display text: commands in the theme's accent colour, messages of the app
 * in bold, debug output in the secondary text colour, and web addresses as links.
 */
final class LogFormatter {

	private final int commandColor;
	private final int debugColor;

	LogFormatter(Context context) {

		commandColor = resolveColor(context, R.attr.colorAccent);
		debugColor = resolveColor(context, android.R.attr.textColorSecondary);
	}

	private static int resolveColor(Context context, int attr) {

		TypedValue value = new TypedValue();

		if (!context.getTheme().resolveAttribute(attr, value, true)) {

			return 0;
		}

		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
	}

	CharSequence format(LogEntry entry) {

		SpannableString text = new SpannableString(entry.getText() != null ? entry.getText().trim() : "");

		Object span;

		switch (entry.getLevel()) {

			case COMMAND:
				span = commandColor != 0 ? new ForegroundColorSpan(commandColor) : null;
				break;

			case GENERAL:
				span = new StyleSpan(Typeface.BOLD);
				break;

			case DEBUG:
			case DEBUG_RAW:
				span = debugColor != 0 ? new ForegroundColorSpan(debugColor) : null;
				break;

			default:
				span = null;
		}

		if (span != null) {

			text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		Linkify.addLinks(text, Linkify.WEB_URLS);

		return text;
	}
}
