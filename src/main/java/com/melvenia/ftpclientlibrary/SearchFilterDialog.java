/*
 * Shows a dialog where the user types a name pattern, picks a match type and an item type from two
 * spinners and sets case sensitivity, then hands the built SearchFilter to the listener. The
 * Search button stays disabled while the pattern is empty. Its click handler is replaced in
 * onStart so that an invalid regular expression shows an error and leaves the dialog open rather
 * than closing it. Spinner positions map straight to MatchMode and ObjectType ordinals, so the two
 * string arrays must list entries in the same order as those enums.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.regex.PatternSyntaxException;

class SearchFilterDialog extends ManagedDialog {
  
  /**
   * Receives a filter only after it was built without error; cancelling calls nothing.
   */
  interface SearchFilterListener {
    
    void onFilterSelected(SearchFilter filter);
  }
  
  private final SearchFilterListener listener;
  
  private EditText patternEditText;
  private Spinner patternTypeSpinner;
  private Spinner itemTypeSpinner;
  private CheckBox caseSensitiveBox;
  
  SearchFilterDialog(SearchFilterListener listener) {
    
    this.listener = listener;
  }
  
  /**
   * Enables Search only when the pattern has at least one character; it needs the AlertDialog's
   * buttons, which is why onStart calls it once before any typing.
   */
  private void updateOkButton() {
    
    AlertDialog dialog = (AlertDialog) getDialog();
    
    Button okB = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    
    okB.setEnabled(patternEditText.getText().toString().length() > 0);
  }
  
  @Override public Dialog createDialog(BaseActivity activity, Bundle savedInstanceState) {
    
    View dialogView = activity.getLayoutInflater().inflate(R.layout.search_filter, null);
    
    patternEditText = (EditText) dialogView.findViewById(R.id.pattern_edit_text);
    // Turns off keyboard suggestions so the pattern is entered as typed.
    patternEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    patternEditText.addTextChangedListener(new TextWatcher() {
      
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        
        updateOkButton();
      }
      
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      
      @Override public void afterTextChanged(Editable s) {}
    });
    
    patternTypeSpinner = (Spinner) dialogView.findViewById(R.id.pattern_type_spinner);
    itemTypeSpinner = (Spinner) dialogView.findViewById(R.id.item_type_spinner);
    caseSensitiveBox = (CheckBox) dialogView.findViewById(R.id.case_sensitive_check_box);
    
    // Position i here must name MatchMode.values()[i], since the click handler converts the
    // position to that value.
    String[] filterPatternTypes = AppUtils.getStringArrayResource(R.array.filter_pattern_types);
    
    ArrayAdapter<String> patterAdapter = new ArrayAdapter<String>(activity,
        R.layout.support_simple_spinner_dropdown_item, filterPatternTypes);
    patterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    patternTypeSpinner.setAdapter(patterAdapter);
    
    // Position i here must name ObjectType.values()[i] for the same reason.
    String[] filterObjectTypes = AppUtils.getStringArrayResource(R.array.filter_object_types);
    
    ArrayAdapter<String> objectAdapter = new ArrayAdapter<String>(activity,
        R.layout.support_simple_spinner_dropdown_item, filterObjectTypes);
    objectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    itemTypeSpinner.setAdapter(objectAdapter);
    
    AlertDialog dialog = new AlertDialog(activity) {
      
      // The buttons exist only once the dialog starts, so the button state and the Search handler
      // are set up here.
      @Override public void onStart() {
        
        updateOkButton();
        
        Button okB = getButton(DialogInterface.BUTTON_POSITIVE);
        okB.setOnClickListener(new View.OnClickListener() {
          
          @Override public void onClick(View v) {
            
            SearchFilter filter;
            
            try {
              // Building the filter compiles EQUALS and regular-expression patterns, which is
              // where a bad pattern throws.
              filter = new SearchFilter(patternEditText.getText().toString(), MatchMode.values()[patternTypeSpinner
                  .getSelectedItemPosition()], ObjectType.values()[itemTypeSpinner.getSelectedItemPosition()],
                  caseSensitiveBox.isChecked());
            }
            catch (PatternSyntaxException pse) {
              
              // The error is shown as a separate dialog and this one stays open so the pattern can
              // be corrected.
              getManager().addDialog(new MessageDialog(R.string.error, R.string.invalid_regular_expression));
              
              return;
            }
            
            // Dismissed before the listener runs, so the listener works with the search dialog
            // already closed.
            dismiss();
            
            listener.onFilterSelected(filter);
          }
        });
      }
    };
    dialog.setTitle(R.string.search);
    dialog.setView(dialogView);
    // The no-op listener is only a placeholder that makes the button appear; onStart installs the
    // real handler.
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.search), AppConstants.NO_OP_LISTENER);
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.cancel), AppConstants.NO_OP_LISTENER);
    // Help opens the "search" help topic, and the dialog closes as usual for a neutral button.
    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, AppUtils.getString(R.string.help), new DialogInterface.OnClickListener() {
      
      @Override public void onClick(DialogInterface dialog, int which) {
        
        getActivity().showHelp("search");
      }
    });
    
    return dialog;
  }
}
