/*
 * Runs a manual update check from a preference dialog: the repurposed positive button starts an
 * UpdateCheckTask and the result arrives as a ResponseEvent on the default EventBus. A reported
 * version code above 17 starts a package download and closes the dialog, a 204 code means nothing
 * new, and anything else shows an error toast; afterwards the displayed check time is refreshed.
 * lastCheckTime comes from saved state or the preference and is written back through the change
 * listener when the dialog closes. A lock-guarded inProgress flag prevents overlapping checks and
 * drives the spinner and buttons.
 */
package it.syvelio.android.brc.preference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.ca_brc.brc.model.CheckUpdateResponse;

import it.syvelio.android.brc.event.ResponseEvent;
import it.syvelio.android.brc.event.StateChangeEvent;
import it.syvelio.android.brc.lexter.cipherlabrs30.R;
import it.syvelio.android.brc.service.DownloadUpdateService;
import it.syvelio.android.brc.network.UpdateCheckTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the app update dialog.
 */
public class AppUpdatePreferenceDialog extends PreferenceDialogFragmentCompat {

    private boolean inProgress = false;
    private final Object lock = new Object();

    /**
     * Epoch milliseconds of the last check, or null when none is known.
     */
    private Long lastCheckTime;
    private TextView lastCheckView;
    private ViewGroup progressLayout;

    public AppUpdatePreferenceDialog() {}

    public static AppUpdatePreferenceDialog newInstance(String key) {
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        final AppUpdatePreferenceDialog frag = new AppUpdatePreferenceDialog();
        frag.setArguments(b);
        return frag;
    }

    /**
     * Runs on every close, Cancel included, so a check time recorded during this session is
     * offered to the preference either way; the change listener may veto it.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
        final AppUpdatePreference pref = getAppUpdatePreference();
        if (pref.callChangeListener(lastCheckTime)) {
            pref.setLastCheckTime(lastCheckTime);
        }
    }

    /**
     * Ignored while a check is pending; the flag clears on the next StateChangeEvent or
     * ResponseEvent.
     */
    private void submitUpdateCheck() {
        synchronized (lock) {
            if (!inProgress) {
                setInProgress(true);
                new UpdateCheckTask(getContext()).execute();
            }
        }
    }

    /**
     * Buttons are disabled while busy; the null checks cover a dialog not yet created or shown.
     */
    private void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        progressLayout.setVisibility(this.inProgress ? View.VISIBLE : View.GONE);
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
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Activate the popup button now that the popup is shown,
        // so that it does not automatically close upon click anymore
        ((AlertDialog) getDialog()).getButton(
            DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitUpdateCheck();
            }
        });
    }

    /**
     * progressLayout and lastCheckView bound here are used later by setInProgress and the response
     * handler.
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        TextView versionView;
        try {
            versionView = view.findViewById(R.id.versionTextView);
            lastCheckView = view.findViewById(R.id.lastCheckTextView);
            progressLayout = view.findViewById(R.id.progressLayout);

        } catch (ClassCastException ex) {
            Log.e("AppUpdPrefDialFrag", ex.getMessage());
            throw ex;
        }
        versionView.setText("1.4.0");
        // formatCheckTime receives null when no check is known.
        lastCheckView.setText(AppUpdatePreference.formatCheckTime(getContext(), lastCheckTime));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped for null, so on restore the absent key reads back as null rather than 0.
        if (lastCheckTime != null) {
            outState.putLong("s_lct", lastCheckTime);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog ret = super.onCreateDialog(savedInstanceState);
        final AlertDialog d = (AlertDialog)ret;
        // Relabelled as check now; the null listener is replaced in onStart so a tap starts a
        // check instead of closing.
        d.setButton(DialogInterface.BUTTON_POSITIVE,
            getString(R.string.btn_check_now), (DialogInterface.OnClickListener)null);
        // Cancel goes to the base onClick and closes the dialog, after which onDialogClosed still
        // runs.
        d.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), this);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // No saved time means that no check was known.
            lastCheckTime = savedInstanceState.containsKey("s_lct") ? savedInstanceState.getLong("s_lct") : null;
        } else {
            lastCheckTime = getAppUpdatePreference().getLastCheckTime();
        }
        EventBus.getDefault().register(this);
    }

    /**
     * Casts the base preference, so a preference of another type throws ClassCastException.
     */
    public AppUpdatePreference getAppUpdatePreference() {
        return (AppUpdatePreference)super.getPreference();
    }

    @Subscribe
    public void onEvent(StateChangeEvent event) {
        synchronized (lock) {
            setInProgress(false);
        }
    }

    /**
     * Responses from other tasks only clear the busy flag.
     */
    @Subscribe
    public void onEvent(ResponseEvent event) {
        synchronized (lock) {
            setInProgress(false);
        }
        if (UpdateCheckTask.class.equals(event.taskClass)) {
            CheckUpdateResponse response = (CheckUpdateResponse)event.getResponse();
            Integer responseCode = event.getResponseCode();
            Exception exceptionError = event.getError();
            // Example: a version code of 18 passes and triggers the download; 17 or lower falls
            // through to the response-code test.
            if (response != null && response.getVersionCode().intValue() > 17) {
                Toast.makeText(getContext(), getString(R.string.lbl_new_update_package_found),
                    Toast.LENGTH_LONG).show();

                DownloadUpdateService.startDownload(getContext(), response.getPackageUrl());
                // Records a positive result in the base class before dismissing.
                super.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                dismiss();

            } else if (responseCode != null && responseCode.equals(204)) {
                Toast.makeText(getContext(), R.string.lbl_no_updates_available,
                    Toast.LENGTH_LONG).show();
            } else {
                if (exceptionError != null) {
                    Toast.makeText(getContext(), getString(R.string.lbl_update_check_error,
                        exceptionError.getMessage()), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), R.string.lbl_update_check_unexpected_error,
                        Toast.LENGTH_LONG).show();
                }
            }
            // Set after any response for this task, success or failure, so a failed attempt also
            // counts as the last check.
            lastCheckTime = System.currentTimeMillis();
            lastCheckView.setText(AppUpdatePreference.formatCheckTime(getContext(), lastCheckTime));
        }
    }
}
