/*
 * Shows a form for creating or editing a stored connection site, fills it from a site passed in
 * the launching intent, from the database by name, or from built-in defaults, and writes it back
 * through the database manager. The loaded or default site is kept as a baseline, and buildSite
 * turns the current widget values into a new Site, so hasChanges is a plain comparison of the two.
 * Protocol and proxy spinner listeners reset default ports and call updateFieldVisibility, which
 * shows only the rows that fit the chosen protocol and proxy type. saveSite checks the fields in a
 * fixed order, moves to the first bad one through focusView, and only after a successful insert or
 * update sends a local broadcast and runs the caller's callback.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.TimeZone;

@SuppressLint("Registered")
public final class SiteEditorFragment extends AppFragment {

    /**
     * Name the site had when the editor opened, or empty for a new site; saveSite inserts when it
     * is empty and otherwise passes it to updateSite as the first argument, while the new name
     * comes from the form.
     */
    private String siteName;
    /**
     * Baseline site taken from the intent, the database or defaults; hasChanges compares the form
     * against it, and nothing in this class replaces it after a save.
     */
    private Site site;
    /**
     * True when the opening name is empty; Save then always goes through saveSite, even when the
     * form still equals the defaults.
     */
    private boolean isNewSite = false;
    public boolean isReconnectRequested() { return reconnectRequested; }
    /**
     * Set from the connected extra in the intent; when true, a reconnect notice is shown after a
     * successful save and the activity finishes only once it is dismissed.
     */
    private boolean reconnectRequested = false;

    private ScrollView scrollView;
    public EditText nameEditText;
    private Spinner protocolSpinner;
    /**
     * Lets the first onItemSelected call pass without effect, since the spinner reports its
     * initial selection once on layout; without it, loading a stored site would overwrite its port
     * with the protocol default.
     */
    private boolean protocolSpinnerInitialized;
    /**
     * Keeps the feature dialog to at most one showing per editor; preset to true when the loaded
     * site's protocol is unavailable, so no dialog appears in that session.
     */
    private boolean protocolChangedWarned;
    private EditText hostEditText;
    private EditText portEditText;
    private EditText userEditText;
    private EditText passwordEditText;
    private EditText accountEditText;
    private TableRow accountTableRow;
    private TableRow transferSecurityTableRow;
    private TableRow privateKeyTableRow;
    private EditText privateKeyEditText;
    private EditText domainEditText;
    private TableRow domainTableRow;
    private CheckBox alwaysPromptCredentialsCheckBox;
    private EditText localDirectoryEditText;
    private EditText remoteDirectoryEditText;
    private CheckBox synchronizedBrowsingCheckBox;

    private CardView proxyCardView;
    private TableRow proxyHostTableRow;
    private EditText proxyHostEditText;
    private TableRow proxyPortTableRow;
    private EditText proxyPortEditText;
    private TableRow proxyUserTableRow;
    private EditText proxyUserEditText;
    private TableRow proxyPasswordTableRow;
    private EditText proxyPasswordEditText;
    private Spinner proxyTypeSpinner;
    /**
     * Same first-callback guard as protocolSpinnerInitialized, so opening a site does not reset
     * its stored proxy port.
     */
    private boolean proxyTypeInitialized;

    private CheckBox authFirstCheckBox;
    private CheckBox passiveModeCheckBox;
    private Spinner transferSecuritySpinner;
    private CheckBox forceShowHiddenFilesCheckBox;
    private CheckBox forceListCheckBox;
    private CheckBox preserveModificationTimeCheckBox;
    private CheckBox compressTransfersCheckBox;
    private TableRow timeZoneTableRow;
    private Spinner timeZoneSpinner;
    private TableRow characterEncodingTableRow;
    private Spinner characterEncodingSpinner;
    private EditText notesEditText;
    private TextView noticeTextView;

    /**
     * Needs the protocol adapter to be set and an item selected; the selected item is always a
     * ProtocolItem wrapper.
     */
    private Protocol selectedProtocol() {
        return ((ProtocolItem) protocolSpinner.getSelectedItem()).protocol;
    }

    private class ProtocolAdapter extends ArrayAdapter<ProtocolItem> {
        ProtocolAdapter(Context context, int layout, ProtocolItem[] items) {
            super(context, layout, items);
        }
        /**
         * Matches by scheme string rather than by object, so a Protocol read from a parcel or the
         * database finds the entry with the same scheme in the App's list. Throws a
         * RuntimeException when no entry matches, and onCreateView calls this for each existing
         * site, so an unknown scheme stops view creation.
         */
        int findProtocolPosition(Protocol protocol) {
            for (int i = 0; i < getCount(); ++i)
                if (getItem(i).protocol.getScheme().equals(protocol.getScheme()))
                    return i;
            throw new RuntimeException();
        }
    }

    /**
     * Wraps a Protocol so the ArrayAdapter, which labels rows with toString, shows the display
     * name.
     */
    private class ProtocolItem {
        final Protocol protocol;

        ProtocolItem(Protocol protocol) {
            this.protocol = protocol;
        }

        @Override
        public String toString() {
            return protocol.getDisplayName();
        }
    }

    /**
     * Order matters here: widgets are looked up, adapters are filled, the form is loaded, and only
     * then are the spinner listeners attached and visibility set, so selectedProtocol and the
     * listeners always see a filled spinner.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without attaching to the container; the returned view is attached by the
        // fragment framework.
        final View layout = inflater.inflate(R.layout.site_editor_fragment, null);

        scrollView = (ScrollView) layout.findViewById(R.id.scroll_view);
        nameEditText = (EditText)layout.findViewById(R.id.name_edit_text);
        protocolSpinner = (Spinner)layout.findViewById(R.id.protocol_spinner);
        hostEditText = (EditText)layout.findViewById(R.id.host_edit_text);
        hostEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Strips every space as it is typed, e.g. "my host" becomes "myhost". replace fires
        // afterTextChanged again, but the second pass finds nothing to change, so the equality
        // check stops the recursion.
        hostEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable e) {
                String str = e.toString();
                String trimmed = str.replaceAll(" ", "");
                if (!str.equals(trimmed))
                    e.replace(0, e.length(), trimmed);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        portEditText = (EditText)layout.findViewById(R.id.port_edit_text);
        userEditText = (EditText)layout.findViewById(R.id.user_edit_text);
        userEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordEditText = (EditText)layout.findViewById(R.id.password_edit_text);
        accountTableRow = (TableRow) layout.findViewById(R.id.account_table_row);
        accountEditText = (EditText)layout.findViewById(R.id.account_edit_text);
        accountEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        transferSecurityTableRow = (TableRow) layout.findViewById(R.id.transfer_security_table_row);

        privateKeyTableRow = (TableRow) layout.findViewById(R.id.private_key_table_row);
        privateKeyEditText = (EditText)layout.findViewById(R.id.private_key_edit_text);
        privateKeyEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        Button keyButton = (Button)layout.findViewById(R.id.private_key_button);
        keyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the file chooser in the folder that holds the current key path, so picking
                // a nearby key needs no navigation.
                String path = AppUtils.parentPath(privateKeyEditText.getText().toString());
                showDialog(new FileChooserDialog(FileChooserDialog.ChooserMode.FILE, path, new FileChooserDialog.PathSelectListener() {
                    @Override
                    public void onPathSelected(String path) {
                        privateKeyEditText.setText(path);
                    }
                }));
            }
        });

        domainEditText = (EditText)layout.findViewById(R.id.domain_edit_text);
        domainEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        domainTableRow = (TableRow) layout.findViewById(R.id.domain_table_row);

        alwaysPromptCredentialsCheckBox = (CheckBox)layout.findViewById(R.id.always_prompt_for_credentials_check_box);

        localDirectoryEditText = (EditText)layout.findViewById(R.id.local_directory_edit_text);
        localDirectoryEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        Button localDirectoryButton = (Button)layout.findViewById(R.id.local_directory_button);
        localDirectoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = localDirectoryEditText.getText().toString();
                // In folder mode the chooser starts at the directory already entered, not at its
                // parent.
                showDialog(new FileChooserDialog(FileChooserDialog.ChooserMode.FOLDER, path, new FileChooserDialog.PathSelectListener() {
                    @Override
                    public void onPathSelected(String path) {
                        localDirectoryEditText.setText(path);
                    }
                }));
            }
        });

        remoteDirectoryEditText = (EditText)layout.findViewById(R.id.remote_directory_edit_text);
        remoteDirectoryEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        synchronizedBrowsingCheckBox = (CheckBox) layout.findViewById(R.id.synchronized_browsing_check_box);

        proxyCardView = (CardView) layout.findViewById(R.id.proxy_card_view);
        proxyTypeSpinner = (Spinner) layout.findViewById(R.id.proxy_type_spinner);
        // The proxy type is stored as the spinner position, compared with the DbManager proxy
        // constants in the listener, updateFieldVisibility and saveSite, so this array's order
        // must match those constants.
        ArrayList<String> proxyTypes = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.proxy_types)));
        ArrayAdapter proxyTypesAdapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, proxyTypes);
        proxyTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        proxyTypeSpinner.setAdapter(proxyTypesAdapter);
        proxyHostTableRow = (TableRow) layout.findViewById(R.id.proxy_host_table_row);
        proxyHostEditText = (EditText)layout.findViewById(R.id.proxy_host_edit_text);
        proxyHostEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        proxyPortTableRow = (TableRow) layout.findViewById(R.id.proxy_port_table_row);
        proxyPortEditText = (EditText)layout.findViewById(R.id.proxy_port_edit_text);
        proxyUserTableRow = (TableRow) layout.findViewById(R.id.proxy_user_table_row);
        proxyUserEditText = (EditText)layout.findViewById(R.id.proxy_user_edit_text);
        proxyUserEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        proxyPasswordTableRow = (TableRow) layout.findViewById(R.id.proxy_password_table_row);
        proxyPasswordEditText = (EditText)layout.findViewById(R.id.proxy_password_edit_text);

        authFirstCheckBox = (CheckBox) layout.findViewById(R.id.auth_first_check_box);

        passiveModeCheckBox = (CheckBox)layout.findViewById(R.id.passive_mode_check_box);
        transferSecuritySpinner = (Spinner) layout.findViewById(R.id.transfer_security_spinner);

        // Positions here map straight to Site.TransferSecurity: loading uses ordinal() and
        // buildSite uses values()[position], so the array order must follow the enum order.
        ArrayAdapter transferSecuritiesAdapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, AppUtils.getStringArrayResource(R.array.transfer_security));
        transferSecuritiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transferSecuritySpinner.setAdapter(transferSecuritiesAdapter);

        forceShowHiddenFilesCheckBox = (CheckBox)layout.findViewById(R.id.force_show_hidden_files_check_box);
        forceListCheckBox = (CheckBox)layout.findViewById(R.id.force_list_check_box);
        preserveModificationTimeCheckBox = (CheckBox)layout.findViewById(R.id.preserve_file_modification_time_check_box);
        compressTransfersCheckBox = (CheckBox) layout.findViewById(R.id.compress_transfers_check_box);

        timeZoneTableRow = (TableRow) layout.findViewById(R.id.time_zone_table_row);
        timeZoneSpinner = (Spinner) layout.findViewById(R.id.time_zone_spinner);
        characterEncodingTableRow = (TableRow) layout.findViewById(R.id.character_encoding_table_row);
        characterEncodingSpinner = (Spinner) layout.findViewById(R.id.character_encoding_spinner);

        notesEditText = (EditText)layout.findViewById(R.id.notes_edit_text);

        noticeTextView = (TextView) layout.findViewById(R.id.notice_text_view);

        // One wrapper per protocol from the App instance, in the same order, so the default site
        // built below takes the first of them.
        Protocol[] protocols = App.getInstance().getProtocols();
        ProtocolItem protocolItems[] = new ProtocolItem[protocols.length];
        for (int i = 0; i < protocols.length; ++i)
            protocolItems[i] = new ProtocolItem(protocols[i]);
        ProtocolAdapter protocolAdapter = new ProtocolAdapter(getActivity(), R.layout.support_simple_spinner_dropdown_item, protocolItems);
        protocolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        protocolSpinner.setAdapter(protocolAdapter);

        // Time zone IDs are sorted with NaturalOrder, so positions come from indexOf on this list
        // and not from the raw ID array.
        ArrayList<String> timezones = new ArrayList<>(Arrays.asList(TimeZone.getAvailableIDs()));
        Collections.sort(timezones, new NaturalOrder());
        ArrayAdapter timeZoneAdapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, timezones);
        timeZoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeZoneSpinner.setAdapter(timeZoneAdapter);

        // Only encodings that are both available at run time and on the list in filterCharsets are
        // offered, then sorted; stored names are later found by indexOf in this list.
        ArrayList<String> charsets = new ArrayList<>(Charset.availableCharsets().keySet());
        filterCharsets(charsets);
        Collections.sort(charsets, new NaturalOrder());
        ArrayAdapter characterEncodingAdapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, charsets);
        characterEncodingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        characterEncodingSpinner.setAdapter(characterEncodingAdapter);

        // load site if we have it
        Bundle bundle = getActivity().getIntent().getExtras();
        // Requested only when extras exist and the flag is true; a missing extra counts as false.
        reconnectRequested = bundle != null && bundle.getBoolean(AppConstants.connectedExtra, false);
        if (bundle != null) {
            // A missing name extra defaults to empty, which marks the site as new.
            siteName = bundle.getString(AppConstants.nameExtra, "");
            // A site passed in the intent takes precedence over the database lookup below.
            site = bundle.getParcelable(AppConstants.siteExtra);
        } else
            siteName = "";
        if (siteName.equals("")) {
            isNewSite = true;
            getActivity().setTitle(AppUtils.getString(R.string.new_site));
        }
        // Defaults apply only with no parcel and no name. A site passed with an empty name goes to
        // the else branch: the form is filled from it, yet isNewSite stays true, so saving inserts
        // it.
        if (site == null && siteName.equals("")) {
            // Built from the spinner's current item, which is position 0 right after the adapter
            // is set, so the default protocol and port are those of the first listed protocol.
            site = new Site("",
                    selectedProtocol(),
                    "",
                    selectedProtocol().getDefaultPort(),
                    "",
                    "", "",
                    false,
                    "", "",
                    true,
                    Site.TransferSecurity.PREFER_SECURE,
                    false, false,
                    "UTC",
                    "ISO-8859-1",
                    "",
                    false,
                    "", "",
                    false,
                    false, false,
                    0, "", 0, "", "");
            // Selects the same zone and encoding as the defaults above, so buildSite on an
            // untouched form yields those values too.
            timeZoneSpinner.setSelection(timezones.indexOf("UTC"));
            characterEncodingSpinner.setSelection(charsets.indexOf("ISO-8859-1"));
            // The port and passive mode are shown too, so an untouched form equals the defaults.
            portEditText.setText(Integer.toString(site.getPort()));
            passiveModeCheckBox.setChecked(site.getPassiveMode());
        } else {
            if (site == null) {
                // Loaded by name only when no site came in the intent; the title is set only on
                // this path.
                site = App.getInstance().getDbManager().getSite(siteName);
                getActivity().setTitle(AppUtils.getText(R.string.editing_site_s, site.getName()));
            }

            nameEditText.setText(siteName);
            nameEditText.setSelection(nameEditText.length());
            // Finds the position by scheme; throws if the stored scheme is not in the App's
            // protocol list.
            protocolSpinner.setSelection(protocolAdapter.findProtocolPosition(site.getProtocol()));
            hostEditText.setText(site.getHost());
            hostEditText.setSelection(hostEditText.length());
            portEditText.setText(Integer.toString(site.getPort()));
            portEditText.setSelection(portEditText.length());
            userEditText.setText(site.getUser());
            userEditText.setSelection(userEditText.length());
            passwordEditText.setText(site.getPassword());
            passwordEditText.setSelection(passwordEditText.length());
            accountEditText.setText(site.getAccount());
            accountEditText.setSelection(accountEditText.length());
            domainEditText.setText(site.getDomain());
            domainEditText.setSelection(domainEditText.length());
            privateKeyEditText.setText(site.getPrivateKey());
            alwaysPromptCredentialsCheckBox.setChecked(site.getAlwaysPromptForCredentials());
            localDirectoryEditText.setText(site.getLocalDirectory());
            localDirectoryEditText.setSelection(localDirectoryEditText.length());
            remoteDirectoryEditText.setText(site.getRemoteDirectory());
            remoteDirectoryEditText.setSelection(remoteDirectoryEditText.length());
            passiveModeCheckBox.setChecked(site.getPassiveMode());
            // Works only while the transfer security array follows the enum order.
            transferSecuritySpinner.setSelection(site.getTransferSecurity().ordinal());
            forceShowHiddenFilesCheckBox.setChecked(site.getForceShowHiddenFiles());
            forceListCheckBox.setChecked(site.getForceLIST());
            preserveModificationTimeCheckBox.setChecked(site.getPreserveFileModificationTime());
            synchronizedBrowsingCheckBox.setChecked(site.getSynchronizedBrowsing());
            // The stored proxy type is used directly as a position.
            proxyTypeSpinner.setSelection(site.getProxyType());
            proxyHostEditText.setText(site.getProxyHost());
            proxyHostEditText.setSelection(proxyHostEditText.length());
            int port = site.getProxyPort();
            // Ports outside 1 to 65535 show as blank, e.g. a stored 0 shows an empty field;
            // buildSite parses the blank back as 0, so an untouched form keeps 0.
            proxyPortEditText.setText(port >= 1 && port <= 65535 ? Integer.toString(site.getProxyPort()) : "");
            proxyPortEditText.setSelection(proxyPortEditText.length());
            proxyUserEditText.setText(site.getProxyUser());
            proxyUserEditText.setSelection(proxyUserEditText.length());
            proxyPasswordEditText.setText(site.getProxyPassword());
            proxyPasswordEditText.setSelection(proxyPasswordEditText.length());
            compressTransfersCheckBox.setChecked(site.getCompression());
            // A zone or encoding not in the lists falls back to position 0; buildSite then returns
            // that entry, so hasChanges reports a change even when nothing was edited.
            timeZoneSpinner.setSelection(Math.max(0, timezones.indexOf(site.getTimeZone())));
            characterEncodingSpinner.setSelection(Math.max(0, charsets.indexOf(site.getCharacterEncoding())));
            notesEditText.setText(site.getNotes());
            notesEditText.setSelection(notesEditText.length());
            protocolChangedWarned = !site.getProtocol().isAvailable();
            authFirstCheckBox.setChecked(site.getAuthFirst());
        }

        // Attached after the initial selection; the first callback is still ignored through
        // protocolSpinnerInitialized.
        protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (protocolSpinnerInitialized) {
                    Protocol protocol = selectedProtocol();
                    updateFieldVisibility();
                    // Every user change of protocol replaces the port with that protocol's
                    // default, overwriting a custom port.
                    portEditText.setText(Integer.toString(protocol.getDefaultPort()));
                    // An unavailable protocol shows the feature dialog once; the selection itself
                    // is kept.
                    if (!protocol.isAvailable() && !protocolChangedWarned) {
                        protocolChangedWarned = true;
                        App.getInstance().showProFeatureDialog(SiteEditorFragment.this);
                    }
                } else
                    protocolSpinnerInitialized = true;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Same first-call guard; later changes set a default port before the rows are shown or
        // hidden.
        proxyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (proxyTypeInitialized) {
                    // No proxy leaves the port field alone, HTTP CONNECT sets 80, and every other
                    // type sets 1080.
                    switch (i) {
                        case DbManager.PROXY_NONE:
                            break;
                        case DbManager.PROXY_HTTP_CONNECT:
                            proxyPortEditText.setText("80");
                            break;
                        default:
                            proxyPortEditText.setText("1080");
                            break;
                    }
                    updateFieldVisibility();
                } else
                    proxyTypeInitialized = true;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Runs once so the rows match the loaded or default protocol and proxy type before the
        // first layout.
        updateFieldVisibility();

        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment receives no menu callbacks, and the save item would never
        // reach onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    /**
     * The runnable runs from the dialog's choice callback, whatever the choice is.
     */
    public void showReconnectNotice(final Runnable runnable) {
        showDialog(new MessageDialog(null, getString(R.string.reconnect_notice), null, getString(R.string.close), null, null, new MessageDialog.ChoiceCallback() {
            @Override
            public void onChoice(int choice) {
                runnable.run();
            }
        }));
    }

    /**
     * Builds a fresh Site from the widgets and compares it with the baseline through Site.equals;
     * for a new site the baseline is the default site, so an untouched form counts as unchanged.
     */
    public final boolean hasChanges() {
        Site newSite = buildSite();
        return !newSite.equals(site);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        // A new site, or an existing one with edits, goes through saveSite and finishes only if
        // the save succeeds; an unchanged existing site just finishes. After a save with a
        // reconnect request, the notice is shown first.
        if (itemId == R.id.site_editor_save_item) {
            if (isNewSite || hasChanges())
                saveSite(new Runnable() {
                    @Override
                    public void run() {
                        if (isReconnectRequested())
                            showReconnectNotice(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().finish();
                                }
                            });
                        else
                            getActivity().finish();
                    }
                });
            else
                getActivity().finish();
            // Only the save item is handled; any other item returns false.
            handled = true;
        }

        return handled;
    }

    /**
     * Each check stops at the first failure, moves to the bad field and shows a message; the
     * runnable runs only after a successful database write and the broadcast.
     */
    public final void saveSite(final Runnable runnable) {
        // sanity check fields before saving

        Site newSite = buildSite();

        // The name must be non-empty with no leading or trailing whitespace, e.g. " home" and
        // "home " are both rejected.
        if (newSite.getName().equals("") || !newSite.getName().equals(newSite.getName().trim())) {
            focusView(nameEditText);
            showDialog(new MessageDialog(R.string.name_invalid));
            return;
        }
        if (newSite.getHost().equals("")) {
            focusView(hostEditText);
            showDialog(new MessageDialog(R.string.host_invalid));
            return;
        }
        // A port field that does not parse becomes 0 in buildSite and is rejected here, as is
        // 70000.
        if (newSite.getPort() < 1 || newSite.getPort() > 65535) {
            focusView(portEditText);
            showDialog(new MessageDialog(AppUtils.getText(R.string.port_invalid_d_d, 1, 65535)));
            return;
        }
        // Empty directories are allowed; any other value must pass AppUtils.isCanonicalPath.
        if (!newSite.getLocalDirectory().equals("") && !AppUtils.isCanonicalPath(newSite.getLocalDirectory())) {
            focusView(localDirectoryEditText);
            showDialog(new MessageDialog(R.string.invalid_local_directory));
            return;
        }
        if (!newSite.getRemoteDirectory().equals("") && !AppUtils.isCanonicalPath(newSite.getRemoteDirectory())) {
            focusView(remoteDirectoryEditText);
            showDialog(new MessageDialog(R.string.invalid_remote_directory));
            return;
        }
        // Synchronized browsing needs both a local and a remote directory.
        if (newSite.getSynchronizedBrowsing() && (newSite.getRemoteDirectory().equals("") || newSite.getLocalDirectory().equals(""))) {
            focusView(synchronizedBrowsingCheckBox);
            showDialog(new MessageDialog(R.string.cannot_enable_synchronized_browsing));
            return;
        }
        // The proxy is checked only when its card is visible and a type is chosen; otherwise a bad
        // proxy port is set to 0, e.g. an SMB site with a stale "abc" in the field is saved with
        // port 0.
        if (proxyCardView.getVisibility() == View.VISIBLE && newSite.getProxyType() != DbManager.PROXY_NONE) {
            if (newSite.getProxyHost().equals("")) {
                focusView(proxyHostEditText);
                showDialog(new MessageDialog(R.string.host_invalid));
                return;
            }
            if (newSite.getProxyPort() < 1 || newSite.getProxyPort() > 65535) {
                focusView(proxyPortEditText);
                showDialog(new MessageDialog(AppUtils.getText(R.string.port_invalid_d_d, 1, 65535)));
                return;
            }
        } else {
            if (newSite.getProxyPort() < 1 || newSite.getProxyPort() > 65535)
                newSite.setProxyPort(0);
        }

        // save the site
        if (siteName.equals("") ? !App.getInstance().getDbManager().insertSite(newSite) :
                !App.getInstance().getDbManager().updateSite(siteName, newSite))
            showDialog(new MessageDialog(R.string.error, R.string.cannot_save_site));
        else {
            // The broadcast goes to local receivers of the site editor action after the write has
            // succeeded, before the caller's callback runs.
            Intent intent = new Intent(AppConstants.siteEditorAction);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            runnable.run();
        }
    }

    /**
     * Keeps only encoding names found on this fixed list, compared by exact, case-sensitive
     * string; names on the list that are not available at run time are never added.
     */
    private static void filterCharsets(ArrayList<String> charsets) {
        ArrayList<String> supportedCharsets = new ArrayList<>();
        supportedCharsets.add("Big5");
        supportedCharsets.add("Big5-HKSCS");
        supportedCharsets.add("cp864");
        supportedCharsets.add("EUC-JP");
        supportedCharsets.add("EUC-KR");
        supportedCharsets.add("GB18030");
        supportedCharsets.add("GBK");
        supportedCharsets.add("ISO-2022-CN");
        supportedCharsets.add("ISO-2022-CN-EXT");
        supportedCharsets.add("ISO-2022-JP");
        supportedCharsets.add("ISO-2022-KR");
        supportedCharsets.add("ISO-8859-1");
        supportedCharsets.add("ISO-8859-2");
        supportedCharsets.add("ISO-8859-3");
        supportedCharsets.add("ISO-8859-4");
        supportedCharsets.add("ISO-8859-5");
        supportedCharsets.add("ISO-8859-6");
        supportedCharsets.add("ISO-8859-7");
        supportedCharsets.add("ISO-8859-8");
        supportedCharsets.add("ISO-8859-9");
        supportedCharsets.add("ISO-8859-10");
        supportedCharsets.add("ISO-8859-11");
        supportedCharsets.add("ISO-8859-13");
        supportedCharsets.add("ISO-8859-14");
        supportedCharsets.add("ISO-8859-15");
        supportedCharsets.add("ISO-8859-16");
        supportedCharsets.add("KOI8-R");
        supportedCharsets.add("KOI8-U");
        supportedCharsets.add("macintosh");
        supportedCharsets.add("Shift_JIS");
        supportedCharsets.add("TIS-620");
        supportedCharsets.add("UTF-8");
        supportedCharsets.add("windows-1250");
        supportedCharsets.add("windows-1251");
        supportedCharsets.add("windows-1252");
        supportedCharsets.add("windows-1253");
        supportedCharsets.add("windows-1254");
        supportedCharsets.add("windows-1255");
        supportedCharsets.add("windows-1256");
        supportedCharsets.add("windows-1257");
        supportedCharsets.add("windows-1258");
        // Removes through the iterator so the list can shrink while it is walked without a
        // ConcurrentModificationException.
        for (Iterator<String> i = charsets.iterator(); i.hasNext();)
            if (supportedCharsets.indexOf(i.next()) == -1)
                i.remove();
    }

    /**
     * Reads every widget into a new Site, whether or not its row is visible; the port and proxy
     * port fall back to 0 when their text does not parse, such as an empty field.
     */
    private Site buildSite() {
        int port = 0;
        try {
            port = Integer.parseInt(portEditText.getText().toString());
        } catch (NumberFormatException e) {}
        int pport = 0;
        try {
            pport = Integer.parseInt(proxyPortEditText.getText().toString());
        } catch (NumberFormatException e) {}
        // The argument order follows the default site built in onCreateView; both depend on the
        // same Site constructor order.
        Site newSite = new Site(
                nameEditText.getText().toString(),
                ((ProtocolItem)protocolSpinner.getSelectedItem()).protocol,
                hostEditText.getText().toString(),
                port,
                userEditText.getText().toString(),
                passwordEditText.getText().toString(),
                accountEditText.getText().toString(),
                alwaysPromptCredentialsCheckBox.isChecked(),
                localDirectoryEditText.getText().toString(),
                remoteDirectoryEditText.getText().toString(),
                passiveModeCheckBox.isChecked(),
                Site.TransferSecurity.values()[transferSecuritySpinner.getSelectedItemPosition()],
                forceShowHiddenFilesCheckBox.isChecked(),
                forceListCheckBox.isChecked(),
                (String)timeZoneSpinner.getSelectedItem(),
                (String)characterEncodingSpinner.getSelectedItem(),
                notesEditText.getText().toString(),
                compressTransfersCheckBox.isChecked(),
                privateKeyEditText.getText().toString(),
                domainEditText.getText().toString(),
                preserveModificationTimeCheckBox.isChecked(),
                synchronizedBrowsingCheckBox.isChecked(),
                authFirstCheckBox.isChecked(),
                proxyTypeSpinner.getSelectedItemPosition(),
                proxyHostEditText.getText().toString(),
                pport,
                proxyUserEditText.getText().toString(),
                proxyPasswordEditText.getText().toString());
        return newSite;
    }

    /**
     * Decides which rows show by comparing the selected protocol's scheme with fixed strings; it
     * is called at setup and after each user change of protocol or proxy type.
     */
    private void updateFieldVisibility() {
        Protocol protocol = selectedProtocol();

        // see which kind of protocol is selected
        boolean isFTP = protocol.getScheme().equals("ftp");
        boolean isSSL = selectedProtocol().getScheme().equals("ftps") || selectedProtocol().getScheme().equals("ftpse");
        boolean isSFTP = selectedProtocol().getScheme().equals("sftp");
        // FTP-style rows show for plain FTP and both TLS schemes; the transfer security row shows
        // only for the TLS schemes.
        boolean isFTPVisible = isFTP || isSSL;
        boolean isSMB = selectedProtocol().getScheme().equals("smb");
        boolean isWebDAV = selectedProtocol().getScheme().equals("webdav");
        boolean isWebDAVs = selectedProtocol().getScheme().equals("webdavs");
        boolean isWebDAVWS = isWebDAV || isWebDAVs;
        // Proxy rows show for any position above PROXY_NONE; the password row is hidden for
        // SOCKS4.
        boolean isProxyActive = proxyTypeSpinner.getSelectedItemPosition() > DbManager.PROXY_NONE;
        boolean isSocks4Proxy = proxyTypeSpinner.getSelectedItemPosition() == DbManager.PROXY_SOCKS4;

        // set visibility
        accountTableRow.setVisibility(isFTPVisible ? View.VISIBLE : View.GONE);
        domainTableRow.setVisibility(isSMB ? View.VISIBLE : View.GONE);
        // SMB and WebDAV hide the whole proxy card, and saveSite then skips proxy checks.
        proxyCardView.setVisibility(!isSMB && !isWebDAVWS ? View.VISIBLE : View.GONE);
        proxyHostTableRow.setVisibility(isProxyActive ? View.VISIBLE : View.GONE);
        proxyPortTableRow.setVisibility(isProxyActive ? View.VISIBLE : View.GONE);
        proxyUserTableRow.setVisibility(isProxyActive ? View.VISIBLE : View.GONE);
        proxyPasswordTableRow.setVisibility(isProxyActive && !isSocks4Proxy ? View.VISIBLE : View.GONE);
        passiveModeCheckBox.setVisibility(isFTPVisible ? View.VISIBLE : View.GONE);
        transferSecurityTableRow.setVisibility(isSSL ? View.VISIBLE : View.GONE);
        forceShowHiddenFilesCheckBox.setVisibility(isFTPVisible ? View.VISIBLE : View.GONE);
        forceListCheckBox.setVisibility(isFTPVisible ? View.VISIBLE : View.GONE);
        compressTransfersCheckBox.setVisibility(isFTPVisible || isSFTP ? View.VISIBLE : View.GONE);
        authFirstCheckBox.setVisibility(isFTPVisible ? View.VISIBLE : View.GONE);
        // SFTP gets its own notice; every other protocol gets the guest login notice.
        noticeTextView.setText(isSFTP ? R.string.sftp_notice : R.string.guest_login_notice);

        privateKeyTableRow.setVisibility(isSFTP ? View.VISIBLE : View.GONE);
        timeZoneTableRow.setVisibility(isFTPVisible ? View.VISIBLE : View.GONE);
        characterEncodingTableRow.setVisibility(isFTPVisible || isSFTP ? View.VISIBLE : View.GONE);
    }

    /**
     * Calls ScrollView's non-public scrollToChild(View) through reflection. getDeclaredMethod
     * searches only the exact runtime class, so a missing method or a failing call returns false
     * and the caller scrolls by hand.
     */
    private boolean scrollToChild(View view) {
        try {
            Method method = scrollView.getClass().getDeclaredMethod("scrollToChild", View.class);
            method.setAccessible(true);
            method.invoke(scrollView, view);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            return false;
        }

        return true;
    }

    /**
     * Fallback that adds the view's top to each ancestor's top up to the ScrollView, e.g. 40
     * inside a row at 300 inside a card at 1200 gives 1540. If the scroll is past that, it scrolls
     * up to 1540; if the view's bottom is below the viewport, it aligns the bottoms, e.g. viewport
     * 800 and view height 60 give 1540 - 800 + 60 = 800.
     */
    private void scrollToView(View view) {
        if (!scrollToChild(view)) {
            int offset = view.getTop();
            View current = view;
            while (true) {
                View parent = (View) current.getParent();
                if (parent == scrollView)
                    break;
                offset += parent.getTop();
                current = parent;
            }
            if (scrollView.getScrollY() > offset)
                scrollView.scrollTo(0, offset);
            else if (view.getHeight() + offset > scrollView.getScrollY() + scrollView.getHeight())
                scrollView.scrollTo(0, offset - scrollView.getHeight() + view.getHeight());
        }
    }

    /**
     * A focusable field without focus gets focus, which brings it into view; an unfocusable view
     * such as a checkbox, or a field that already has focus, is scrolled to instead.
     */
    private void focusView(View view) {
        if (view.isFocusable() && !view.hasFocus())
            view.requestFocus();
        else
            scrollToView(view);
    }

}
