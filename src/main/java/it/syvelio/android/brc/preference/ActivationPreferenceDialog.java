/*
 * Drives the activation dialog for an activation preference: when the stored key is not active it
 * shows a username and password form plus a Bluetooth LE option, otherwise the license owner and
 * date. A submit starts an ActivationTask whose outcome arrives as a ResponseEvent on the default
 * EventBus, while the BLE server reports a key through onAddress. Both feed showActivationResult,
 * which stores the key and replays a positive click so onClick can verify it, push it into the
 * preference and run configuration. A lock-guarded inProgress flag blocks duplicate submits and
 * drives the spinner and buttons, and the bus registration made in onCreate is undone in
 * onDestroy.
 */
package it.syvelio.android.brc.preference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.ca_brc.brc.model.ActivationResponse;
import com.google.common.base.Strings;

import it.syvelio.android.brc.SettingsActivity;
import it.syvelio.android.brc.api.model.ActivationData;
import it.syvelio.android.brc.ble.BleActivationServer;
import it.syvelio.android.brc.ble.MacListener;
import it.syvelio.android.brc.event.ResponseEvent;
import it.syvelio.android.brc.event.StateChangeEvent;
import it.syvelio.android.brc.lexter.cipherlabrs30.R;
import it.syvelio.android.brc.network.ActivationTask;
import it.syvelio.android.brc.i.ActivationHelper;
import it.syvelio.android.brc.i.ConfigHelper;
import it.syvelio.android.brc.i.PrerequisiteChecks;

import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the activation dialog.
 */
public class ActivationPreferenceDialog extends PreferenceDialogFragmentCompat implements MacListener {

    /**
     * Null until onCreate fills it from saved state or ActivationHelper; it decides between the
     * form and the read-only license panel, and whether Cancel and the Bluetooth option are
     * offered.
     */
    private Boolean activated;
    private ActivationData activationData;
    /**
     * Key under consideration; showActivationResult replaces it before the replayed positive click
     * checks it.
     */
    private String activationKey;

    /**
     * Created lazily on the first onStart that finds Bluetooth ready and reused afterwards; onStop
     * stops it each time the dialog leaves the screen.
     */
    private BleActivationServer scanner;

    /**
     * Read and written under lock so a button press and an event-bus callback cannot start or
     * clear a request at the same time.
     */
    private boolean inProgress = false;
    private final Object lock = new Object();

    private ViewGroup bluetoothLayout;
    private Button bluetoothButton;
    private TextView bluetoothLabel;
    private ImageView bluetoothIcon;
    private ViewGroup progressLayout;
    private EditText passwordEditText;
    private EditText usernameEditText;

    public ActivationPreferenceDialog() {}

    /**
     * Stores the preference key under "key", the argument the PreferenceDialogFragmentCompat base
     * reads to find its preference.
     */
    public static ActivationPreferenceDialog newInstance(String key) {
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        final ActivationPreferenceDialog frag = new ActivationPreferenceDialog();
        frag.setArguments(b);
        return frag;
    }

    /**
     * Saving happens in onClick instead, because the positive button is rewired in onStart and
     * result handling calls onClick directly.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
        // No-op
    }

    /**
     * A second Done press or button tap while a request is pending is ignored; the flag is cleared
     * only by a StateChangeEvent or ResponseEvent.
     */
    private void submitActivation() {
        synchronized (lock) {
            if (!inProgress) {
                setInProgress(true);
                // Field values are read at submit time; the result is expected back as a
                // ResponseEvent tagged with ActivationTask.class.
                new ActivationTask(getContext(), usernameEditText.getText().toString(),
                    passwordEditText.getText().toString()).execute();
            }
        }
    }

    /**
     * Also called from the event handlers, so progressLayout must already be bound by
     * onBindDialogView; both buttons are disabled while busy so neither can act mid-request.
     */
    private void setInProgress(final boolean inProgress) {
        this.inProgress = inProgress;
        progressLayout.setVisibility(this.inProgress ? View.VISIBLE : View.GONE);
        // The dialog or its buttons may not exist yet, hence the null checks; when already
        // activated there is no Cancel button at all.
        AlertDialog alertDialog = (AlertDialog)getDialog();
        if (alertDialog != null) {
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setEnabled(!inProgress);
            }
            Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setEnabled(!inProgress);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the bus stops delivering events to a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // scanner stays null below API 21, when Bluetooth was not ready, or when the key is
        // already active.
        if (scanner != null) {
            scanner.stop();
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!activated) {
            // Activate the popup button now that the popup is shown,
            // so that it does not automatically close upon click anymore.
            ((AlertDialog) getDialog()).getButton(
                DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitActivation();
                }
            });

            // BLE advertising needs API 21, so BleActivationServer is never created on older
            // systems.
            if (Build.VERSION.SDK_INT >= 21) {
                if (PrerequisiteChecks.isBluetoothReady(getActivity())) {
                    bluetoothLayout.setVisibility(View.VISIBLE);
                    bluetoothIcon.setImageDrawable(ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_bluetooth_searching_24dp));
                    bluetoothLabel.setText(R.string.lbl_bluetooth_activation_enabled);
                    bluetoothButton.setVisibility(View.GONE);

                    // The server survives stop and start cycles; only advertising is restarted on
                    // each onStart.
                    if (scanner == null) {
                        scanner = new BleActivationServer(this);
                        scanner.start(getContext());
                    }
                    // A key received over Bluetooth comes back through onAddress.
                    scanner.startAdvertising();

                } else {
                    bluetoothLayout.setVisibility(View.VISIBLE);
                    bluetoothIcon.setImageDrawable(ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_bluetooth_disabled_24dp));
                    bluetoothLabel.setText(R.string.lbl_bluetooth_activation_disabled);
                    // The button offers to turn Bluetooth on; if it is enabled, the next onStart
                    // takes the ready branch above.
                    bluetoothButton.setVisibility(View.VISIBLE);
                }

            } else {
                // Hide layout for older versions
                bluetoothLayout.setVisibility(View.GONE);
                bluetoothButton.setVisibility(View.GONE);
            }

        } else {
            // Already activated, so there is nothing to receive over Bluetooth.
            bluetoothLayout.setVisibility(View.GONE);
            bluetoothButton.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the views and shows one of the two panels; the fields assigned here are used later by
     * onStart, setInProgress and submitActivation, so this must run before them.
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        ViewGroup activationFormLayout;
        ViewGroup activationDataLayout;
        TextView licenseOwnerTextView;
        TextView licenseDateTextView;
        // A view of the wrong type makes the generic findViewById throw ClassCastException, which
        // is logged and rethrown.
        try {
            progressLayout = view.findViewById(R.id.progressLayout);
            activationFormLayout = view.findViewById(R.id.activationFormLayout);
            usernameEditText = view.findViewById(R.id.usernameEditText);
            passwordEditText = view.findViewById(R.id.passwordEditText);

            activationDataLayout = view.findViewById(R.id.activationDataLayout);
            licenseOwnerTextView = view.findViewById(R.id.licenseOwnerTextView);
            licenseDateTextView = view.findViewById(R.id.licenseDateTextView);

            bluetoothLayout = view.findViewById(R.id.bluetoothLayout);
            bluetoothIcon = view.findViewById(R.id.bluetoothIcon);
            bluetoothLabel = view.findViewById(R.id.bluetoothLabel);
            bluetoothButton = view.findViewById(R.id.bluetoothButton);
            bluetoothButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrerequisiteChecks.ensureBluetoothEnabled(getActivity(),
                        SettingsActivity.REQUEST_ENABLE_BT_CALLBACK);
                }
            });

        } catch (ClassCastException ex) {
            Log.e("ActivationPrefDialFrag", ex.getMessage());
            throw ex;
        }

        if (activated) {
            activationDataLayout.setVisibility(View.VISIBLE);
            // activationData may be null even when activated, leaving owner and date empty.
            if (activationData != null) {
                licenseOwnerTextView.setText(activationData.getCustomerName());
                // Formats with the default locale's date style.
                licenseDateTextView.setText(SimpleDateFormat.getDateInstance()
                    .format(activationData.getActivationDate()));
            }

        } else {
            activationFormLayout.setVisibility(View.VISIBLE);
            // Activate the popup button when Enter key is pressed.
            passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // IME_NULL covers a hardware Enter key; both paths go through the same
                    // in-progress guard.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                        submitActivation();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Only non-null values are saved; a missing "s_ace" reads back as false through getBoolean on
     * restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (activationKey != null) {
            outState.putString("s_acs", activationKey);
        }
        if (activationData != null) {
            outState.putSerializable("s_acd", activationData);
        }
        if (activated != null) {
            outState.putBoolean("s_ace", activated);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog ret = super.onCreateDialog(savedInstanceState);
        final AlertDialog d = (AlertDialog)ret;
        // The null listener still creates the button; when not activated, onStart replaces its
        // click handler so a tap no longer dismisses.
        d.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
            (DialogInterface.OnClickListener)null);
        // Cancel exists only with the form and routes to onClick, which just dismisses.
        if (!activated) {
            d.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), this);
        }
        return ret;
    }

    /**
     * Handles both real Cancel taps and the replayed positive click. Example: a key arrives,
     * isActivated confirms it, the change listener accepts it, the preference stores it and
     * configuration runs if not yet done; the dialog is dismissed in every case.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && !activated) {
            // A key that fails this local check is dropped without a message while the dialog
            // still closes.
            if (ActivationHelper.isActivated(getContext(), activationKey, false)) {
                final Preference pref = getPreference();
                // The change listener can veto storing the key; configuration below still runs
                // either way.
                if (pref instanceof ActivationPreference && pref.callChangeListener(activationKey)) {
                    final ActivationPreference actPref = (ActivationPreference)pref;
                    actPref.setActivationKey(activationKey);
                }
                if (!ConfigHelper.isConfigured(getContext())) {
                    ConfigHelper.configure(getContext());
                }
            }
        }
        dialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final DialogPreference pref = getPreference();
        // Saved values take priority over the preference so a key received before recreation is
        // kept.
        if (savedInstanceState != null) {
            activationKey = savedInstanceState.getString("s_acs");
            activationData =
                (ActivationData)savedInstanceState.getSerializable("s_acd");
            activated = savedInstanceState.getBoolean("s_ace");

        } else {
            if (pref instanceof ActivationPreference) {
                final ActivationPreference actPref = (ActivationPreference)pref;
                activationKey = actPref.getActivationKey();
            }
            // activationKey stays null when the preference is not an ActivationPreference, and
            // that null is passed to ActivationHelper.
            activationData = ActivationHelper.getActivationData(activationKey);
            activated = ActivationHelper.isActivated(getContext(), activationKey, false);
        }
        EventBus.getDefault().register(this);
    }

    /**
     * Any state change clears the busy state, whichever task raised it.
     */
    @Subscribe
    public void onEvent(StateChangeEvent event) {
        synchronized (lock) {
            setInProgress(false);
        }
    }

    @Subscribe
    public void onEvent(ResponseEvent event) {
        synchronized (lock) {
            setInProgress(false);
        }
        // ResponseEvents from other tasks only clear the busy flag.
        if (ActivationTask.class.equals(event.taskClass)) {
            ActivationResponse response = (ActivationResponse)event.getResponse();
            // A missing response passes a null key, which showActivationResult reports as an
            // error.
            showActivationResult(response != null ? response.getActivationKey() : null, event.getError());
        }
    }

    /**
     * Called by the BLE server with a key read over Bluetooth; handled exactly like a network
     * result.
     */
    @Override
    public void onAddress(String address) {
        showActivationResult(address, null);
    }

    /**
     * A non-empty key is committed by replaying onClick on the UI thread, as callers may run
     * elsewhere; a null or empty key shows a toast, using the exception message when there is one.
     */
    private void showActivationResult(final String activationKey, Exception exceptionError) {
        if (!Strings.isNullOrEmpty(activationKey)) {
            this.activationKey = activationKey;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                }
            });

        } else {
            if (exceptionError != null) {
                Toast.makeText(getContext(), "Activation error:\n" + exceptionError.getMessage(),
                    Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), "Unexpected activation error!",
                    Toast.LENGTH_LONG).show();
            }
        }
    }
}
