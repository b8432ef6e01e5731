/*
 * Builds the filter editor and turns its widgets into a BrowserFilter. createDialog inflates the
 * form, fills both spinners from array resources and, for an existing filter, copies its fields
 * into the widgets. The buttons are wired in the dialog's onStart. There, Clear and Apply get
 * their own click listeners and dismiss the dialog only in code. A text watcher and onStart both
 * keep Apply enabled only while the pattern is non-empty.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.regex.PatternSyntaxException;

/**
 * Edits an existing filter or creates a new one. Apply passes a new BrowserFilter to the listener, and
 * Clear passes null.
 */
public final class FilterDialog extends ManagedDialog {

	/**
	 * Called from a button click, so on the UI thread.
	 */
	public interface Listener {
		void onFilterSelected(BrowserFilter filter);
	}

	/**
	 * Null when a new filter is being created. The form then keeps its layout defaults and Clear
	 * is disabled.
	 */
	private final BrowserFilter filter;
	private final Listener listener;

	private EditText patternEditText;
	private Spinner patternTypeSpinner;
	private Spinner itemTypeSpinner;

	private CheckBox caseSensitiveCheckBox;
	private CheckBox invertPatternCheckBox;
	private CheckBox keepOthersCheckBox;
	private CheckBox disableCheckBox;

	public FilterDialog(BrowserFilter filter, Listener listener) {
		this.filter = filter;
		this.listener = listener;
	}

	@Override
	public Dialog createDialog(BaseActivity activity, Bundle savedInstanceState) {
		final View layout = activity.getLayoutInflater().inflate(R.layout.filter, null /* root */);
		this.patternEditText = (EditText) layout.findViewById(R.id.pattern_edit_text);
		this.patternEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		this.patternTypeSpinner = (Spinner) layout.findViewById(R.id.pattern_type_spinner);
		this.itemTypeSpinner = (Spinner) layout.findViewById(R.id.item_type_spinner);
		this.caseSensitiveCheckBox = (CheckBox) layout.findViewById(R.id.case_sensitive_check_box);
		this.invertPatternCheckBox = (CheckBox) layout.findViewById(R.id.invert_pattern_check_box);
		this.keepOthersCheckBox = (CheckBox) layout.findViewById(R.id.keep_others_check_box);
		this.disableCheckBox = (CheckBox) layout.findViewById(R.id.disable_check_box);
		final String[] patternTypes = AppUtils.getStringArrayResource(R.array.filter_pattern_types);
		final ArrayAdapter<String> patternTypeAdapter = new ArrayAdapter<>(activity, R.layout.support_simple_spinner_dropdown_item, patternTypes);
		patternTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.patternTypeSpinner.setAdapter(patternTypeAdapter);
		final String[] itemTypes = AppUtils.getStringArrayResource(R.array.filter_object_types);
		final ArrayAdapter<String> itemTypeAdapter = new ArrayAdapter<>(activity, R.layout.support_simple_spinner_dropdown_item, itemTypes);
		itemTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.itemTypeSpinner.setAdapter(itemTypeAdapter);
		// Spinners also report their initial selection, so the keep-others box starts enabled or
		// disabled to match the item type shown.
		this.itemTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 corresponds to ObjectType.ANY, where keepOthers has no effect, so the
				// box is disabled there.
				keepOthersCheckBox.setEnabled(itemTypeSpinner.getSelectedItemPosition() != 0);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		if (this.filter != null) {
			this.patternEditText.setText(this.filter.filterText());
			this.patternEditText.setSelection(this.patternEditText.length());
			// Spinner positions are used directly as enum ordinals. The array resources must list
			// entries in the same order as MatchMode and ObjectType.
			this.patternTypeSpinner.setSelection(this.filter.matchMode().ordinal());
			this.itemTypeSpinner.setSelection(this.filter.targetType().ordinal());
			this.caseSensitiveCheckBox.setChecked(this.filter.caseSensitive());
			this.invertPatternCheckBox.setChecked(this.filter.inverted());
			this.keepOthersCheckBox.setChecked(this.filter.includeMismatched());
			this.disableCheckBox.setChecked(this.filter.acceptAll());
		}
		// Added after the pre-fill, so setting an existing filter's pattern triggers no update.
		// Apply's state is set once in onStart instead.
		this.patternEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateApplyButton();
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		// AlertDialog creates its buttons only when it is shown, so they are looked up in onStart.
		// Replacing a button's View listener also stops AlertDialog from dismissing on that click,
		// which lets Apply leave the dialog open on a bad pattern.
		final AlertDialog dialog = new AlertDialog(activity) {
			@Override
			public void onStart() {
				super.onStart();
				if (FilterDialog.this.filter == null) {
					((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
				} else {
					((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Clear dismisses before reporting null, while Apply reports first and
							// dismisses afterwards.
							dismiss();
							FilterDialog.this.listener.onFilterSelected(null);
						}
					});
				}
				((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The BrowserFilter constructor compiles a regex pattern. An invalid one shows an
						// error and leaves this dialog open without calling the listener.
						try {
							// A new filter is built on each Apply; the filter passed to the
							// constructor is not changed.
							listener.onFilterSelected(new BrowserFilter(patternEditText.getText().toString(), MatchMode.values()[patternTypeSpinner.getSelectedItemPosition()], ObjectType.values()[itemTypeSpinner.getSelectedItemPosition()], caseSensitiveCheckBox.isChecked(), invertPatternCheckBox.isChecked(), keepOthersCheckBox.isChecked(), disableCheckBox.isChecked()));
						} catch (final PatternSyntaxException e) {
							getManager().addDialog(new MessageDialog(R.string.error, R.string.invalid_regular_expression));
							return;
						}
						// Reached only when the pattern compiled and the listener returned.
						dismiss();
					}
				});
				// Sets Apply's starting state from the current pattern, since the text watcher
				// fires only on later edits.
				updateApplyButton();
			}
		};
		dialog.setTitle(R.string.filter);
		dialog.setView(layout);
		// Cancel keeps the no-op listener, so AlertDialog's default dismiss on click closes the
		// dialog without calling the listener.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.cancel), AppConstants.NO_OP_LISTENER);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.apply), AppConstants.NO_OP_LISTENER);
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, AppUtils.getString(R.string.clear), AppConstants.NO_OP_LISTENER);
		return dialog;
	}

	/**
	 * Apply is enabled exactly when the pattern has at least one character. An empty field gives
	 * length 0 and a disabled button, while a single space still enables it.
	 */
	private void updateApplyButton() {
		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(this.patternEditText.getText().toString().length() > 0);
	}

}
