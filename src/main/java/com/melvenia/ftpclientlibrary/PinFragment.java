/*
 * Unlocks the app either with a typed PIN compared to the stored one or, on Android M and later
 * when the setting allows, with a fingerprint. Both paths end in startMainActivity, which resets
 * the stored fail count, forwards the host activity's action and data to MainActivity with the
 * auth-token extra, and finishes the host. Each wrong PIN raises a stored fail count; from the
 * third failure on, every wrong entry first shows a busy dialog for 15 seconds before the field is
 * cleared. The fingerprint state only moves forward from uninitialized to active or failed, and
 * failed is final for this fragment instance.
 */
package com.melvenia.ftpclientlibrary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public final class PinFragment extends AppFragment {
    /**
     * UNINITIALIZED until the device has been checked, ACTIVE once an authentication session has
     * been started, FAILED when the device cannot scan or the session reported an error.
     */
    private static final int FINGERPRINT_STATE_UNINITIALIZED = 1;
    private static final int FINGERPRINT_STATE_ACTIVE = 2;
    private static final int FINGERPRINT_STATE_FAILED = 3;

    private int fingerprintState = FINGERPRINT_STATE_UNINITIALIZED;

    private EditText editText;
    private ImageView fingerprintImageView;
    private Button button;

    /**
     * Runs on every onCreateView. When uninitialized, it checks the device and starts one session,
     * or marks the state FAILED so later calls return at once. When already active, the session is
     * still running, so only the icon on the newly built view is shown. With no activity attached,
     * the state stays uninitialized and the next call checks again.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void enableFingerprintScanning() {
        if (fingerprintState == FINGERPRINT_STATE_FAILED)
            return;

        if (fingerprintState == FINGERPRINT_STATE_UNINITIALIZED) {
            AppActivity activity = getAppActivity();

            if (activity != null) {
                FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

                // The null check comes first so that no later call runs on a null manager;
                // hardware, permission and at least one enrolled fingerprint are all required.
                if (fingerprintManager != null && fingerprintManager.isHardwareDetected() && activity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED && fingerprintManager.hasEnrolledFingerprints()) {
                    fingerprintState = FINGERPRINT_STATE_ACTIVE;

                    fingerprintImageView.setVisibility(View.VISIBLE);

                    // No cancellation signal is passed, so this session runs until it succeeds or
                    // reports an error.
                    fingerprintManager.authenticate(null, null, 0, new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);

                            startMainActivity();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();

                            AppActivity activity = getAppActivity();

                            if (activity != null)
                                activity.showSnackbar(R.string.fingerprint_not_recognized, Snackbar.LENGTH_SHORT, false);
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);

                            fingerprintState = FINGERPRINT_STATE_FAILED;

                            fingerprintImageView.setVisibility(View.GONE);

                            AppActivity activity = getAppActivity();

                            if (activity != null)
                                activity.showSnackbar(R.string.fingerprint_error, Snackbar.LENGTH_SHORT, false);
                        }
                    }, null);
                } else
                    fingerprintState = FINGERPRINT_STATE_FAILED;
            }
        } else
            fingerprintImageView.setVisibility(View.VISIBLE);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pin_fragment, null);

        editText = (EditText) view.findViewById(R.id.edit_text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The submit button is enabled only while the field holds at least one character;
                // this also runs after onWrongPin clears the field, disabling the button again.
                button.setEnabled(!editText.getText().toString().equals(""));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the hardware Enter key and the IME Done action submit. Returning true
                // consumes the event. The Enter key comes down and up; only its key-down submits.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                        tryUnlock();

                    return true;
                } else
                    return false;
            }
        });

        fingerprintImageView = (ImageView) view.findViewById(R.id.fingerprint_image_view);

        button = (Button) view.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryUnlock();
            }
        });

        // FingerprintManager exists only from M on, and the user setting must also allow it.
        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.M) && App.getInstance().getSettings().getUnlockWithFingerprint())
            enableFingerprintScanning();

        return view;
    }

    /**
     * Clears the wrong entry and shows the message only if an activity is still attached.
     */
    private void onWrongPin() {
        editText.setText("");

        AppActivity activity = getAppActivity();

        if (activity != null)
            activity.showSnackbar(R.string.incorrect_pin, Snackbar.LENGTH_SHORT, false);
    }

    /**
     * Shared success path for the PIN and fingerprint unlocks, so either one resets the fail
     * count.
     */
    private void startMainActivity() {
        App.getInstance().getSettings().setPinFailCount(0);

        AppActivity activity = getAppActivity();

        if (activity != null) {
            Intent intent = activity.getIntent();

            // Passes on the launch action, and the launch data unless the task was relaunched from
            // history. The auth token is used as the extra's key, with the value true.
            activity.startActivity(new Intent(activity, MainActivity.class).setAction(intent.getAction()).setData((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 ? null : intent.getData()).putExtra(App.getInstance().getAuthToken(), true));
            // Finishing the host removes the PIN screen from the back stack, so Back from
            // MainActivity does not return to it.
            activity.finish();
        }
    }

    /**
     * The typed text must equal the stored PIN exactly.
     */
    private void tryUnlock() {
        if (editText.getText().toString().equals(App.getInstance().getSettings().getPin()))
            startMainActivity();
        else {
            // Example: with a stored count of 2, a wrong entry stores 3 and starts the lockout.
            // Only startMainActivity resets the count, so entries 4, 5 and so on also lock out.
            int failCount = App.getInstance().getSettings().getPinFailCount() + 1;

            App.getInstance().getSettings().setPinFailCount(failCount);

            if (failCount >= 3)
                new BackgroundTask() {
                    private BusyDialog busyDialog;

                    @Override
                    public void onPreExecute() {
                        // With a message the busy dialog cannot be cancelled, so Back does not
                        // end the lockout.
                        busyDialog = new BusyDialog(R.string.pin_lockout);

                        showDialog(busyDialog);
                    }

                    @Override
                    public void doInBackground() {
                        // 15000 ms is 15 seconds, on the system clock (which ignores interrupts).
                        SystemClock.sleep(15000);
                    }

                    @Override
                    public void onPostExecute() {
                        // The dialog is dismissed first. The field is only cleared if the fragment
                        // still has an activity after the 15-second wait.
                        dismissDialog(busyDialog);

                        AppActivity activity = getAppActivity();

                        if (activity != null)
                            onWrongPin();
                    }
                }.execute();
            else
                onWrongPin();
        }
    }
}
