/*
 * Lets the user capture a new scan key: the dialog view listens for keys, takes the first fresh
 * down event of a non-reserved key as the candidate and shows its name beside the current one.
 * Releasing that key ends the capture, so a later press can replace it. On a positive close, a
 * candidate that differs from the current key is saved through the change listener and sent on
 * through ConfigurationBroadcastReceiver. Both codes survive recreation through the saved state
 * bundle.
 */
package it.syvelio.android.brc.preference;

import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import it.syvelio.android.brc.lexter.cipherlabrs30.R;
import it.syvelio.android.brc.service.ConfigurationBroadcastReceiver;

import java.util.ArrayList;

/**
 * Implements the scan key calibration and review dialog.
 */
public class KeyCalibrationPreferenceDialog extends PreferenceDialogFragmentCompat implements View.OnKeyListener {

    /**
     * Checked on each key-down; a listed code is never taken as the new key.
     */
    private static final ArrayList<Integer> reservedKeyCodes =
        new ArrayList<Integer>(1) {
            {
                // Key codes that are never captured
                add(KeyEvent.KEYCODE_ASSIST);
            }
        };

    /**
     * True between the captured key's down and up events, blocking other keys from replacing it.
     */
    private boolean capturing = false;
    /**
     * Code stored in the preference when the dialog opened.
     */
    private Integer currentKeyCode;
    /**
     * Captured candidate, null until a key is pressed.
     */
    private Integer newKeyCode;

    private TextView newKeyView;

    public KeyCalibrationPreferenceDialog() {}

    public static KeyCalibrationPreferenceDialog newInstance(String key) {
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        final KeyCalibrationPreferenceDialog frag = new KeyCalibrationPreferenceDialog();
        frag.setArguments(b);
        return frag;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        view.setOnKeyListener(this);
        TextView currentKeyView;
        try {
            currentKeyView = view.findViewById(R.id.currentKeyTextView);
            newKeyView = view.findViewById(R.id.newKeyTextView);
        } catch (ClassCastException ex) {
            Log.e("KeyCalPrefDialFrag", ex.getMessage());
            throw ex;
        }
        // No name is shown when the current key is unknown.
        if (currentKeyCode != null) {
            currentKeyView.setText(getKeyCalibrationPreference().getKeyName(currentKeyCode));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentKeyCode != null) {
            outState.putInt("s_kcc", currentKeyCode);
        }
        if (newKeyCode != null) {
            outState.putInt("s_kcn", newKeyCode);
        }
    }

    public KeyCalibrationPreference getKeyCalibrationPreference() {
        return (KeyCalibrationPreference) super.getPreference();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Example: current 24, captured 25, so 25 is stored and sent; capturing 24 again does
        // nothing. The send happens even if the change listener vetoed storing.
        if (positiveResult) {
            if (newKeyCode != null && !newKeyCode.equals(currentKeyCode)) {
                final KeyCalibrationPreference pref = getKeyCalibrationPreference();
                if (pref.callChangeListener(newKeyCode)) {
                    pref.setKeyCode(newKeyCode);
                }
                ConfigurationBroadcastReceiver.sendKeycode(getContext(), newKeyCode);
            }
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeat from a held key.
        if (!capturing && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
            && !reservedKeyCodes.contains(keyCode)) {
            // Got the down event the first time, capture the key and store its code
            capturing = true;
            newKeyCode = keyCode;
            newKeyView.setText(getKeyCalibrationPreference().getKeyName(newKeyCode));

        } else if (capturing && event.getAction() == KeyEvent.ACTION_UP
            && newKeyCode == keyCode) {
            // Stop capturing once the captured key is released
            capturing = false;
        }
        // Returning false leaves the event unconsumed, so the dialog's own key handling still
        // runs.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final KeyCalibrationPreference pref = getKeyCalibrationPreference();
        if (savedInstanceState != null) {
            currentKeyCode = savedInstanceState.getInt("s_kcc");
            // A missing candidate restores as null rather than 0.
            newKeyCode = savedInstanceState.containsKey("s_kcn")
                ? savedInstanceState.getInt("s_kcn") : null;
        } else {
            currentKeyCode = pref.getKeyCode();
            newKeyCode = null;
        }
    }
}
