/*
 * Tests the app update dialog against a local BrcServer that offers package versions. A newer
 * version for this package shows a toast, closes the dialog and starts a download. No newer
 * version, or an HTTP error, is reported in a toast, and the check time is still stored and shown
 * in the preference summary. Setup starts the server, opens settings and gives the activation
 * preference a key so the update check is enabled.
 */
package it.syvelio.android.brc.preference;

import static it.syvelio.android.brc.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.widget.TextView;

import com.appspot.ca_brc.brc.server.BrcServer;

import it.syvelio.android.brc.SettingsActivity;
import it.syvelio.android.brc.lexter.cipherlabrs30.R;
import it.syvelio.android.brc.service.DownloadUpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePreferenceDialogTest {

    private BrcServer server;
    private SettingsActivity activity;

    @Before
    public void open() throws Exception {
        server = new BrcServer().start();
        activity = openSettings();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // the update check is enabled once the activation preference holds a key
        ((ActivationPreference) settings.findPreference(activity.getString(R.string.pref_key_activation_string)))
                .setActivationKey("set behind the licence check");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aNewerPackageIsDownloaded() throws Exception {
        // Version 18 counts as newer than the installed app, as the toast below confirms.
        server.offer(activity.getPackageName(), 18, "http://localhost/updates/brc-18.apk");
        AppUpdatePreferenceDialog fragment = tapPreference(activity, R.string.pref_key_app_update);

        checkNow(fragment);

        assertEquals(activity.getString(R.string.lbl_new_update_package_found), ShadowToast.getTextOfLatestToast());
        assertNull(fragment.getDialog());
        // The dialog only starts DownloadUpdateService, so the test builds and runs it with that
        // intent. It must enqueue exactly one DownloadManager request.
        Intent download = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(DownloadUpdateService.class, download).create().startCommand(0, 1);
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        // The app_update preference stores the check time as a string, and it must parse to a
        // positive number.
        assertTrue(Long.parseLong(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.pref_key_app_update), "0")) > 0);
    }

    @Test
    public void noUpdateAndErrorsAreToldAndTheCheckTimeKept() throws Exception {
        // Version 17 of this package is not newer, and the higher version 30 belongs to another
        // package and must be ignored.
        server.offer(activity.getPackageName(), 17, "http://localhost/updates/brc-17.apk");
        server.offer("other.package", 30, "http://localhost/updates/other-30.apk");
        AppUpdatePreferenceDialog fragment = tapPreference(activity, R.string.pref_key_app_update);
        TextView lastCheck = fragment.getDialog().findViewById(R.id.lastCheckTextView);
        assertEquals(activity.getString(R.string.lbl_never), lastCheck.getText().toString());

        checkNow(fragment);
        assertEquals(activity.getString(R.string.lbl_no_updates_available), ShadowToast.getTextOfLatestToast());
        assertNotEquals(activity.getString(R.string.lbl_never), lastCheck.getText().toString());

        // Appending "missing/" to the root URL points the next check at a path the server does not
        // serve, so it answers 404.
        System.setProperty("brc.rootUrl", System.getProperty("brc.rootUrl") + "missing/");
        checkNow(fragment);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Update check error: 404"));

        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        AppUpdatePreference pref = (AppUpdatePreference) ((PreferenceFragmentCompat) activity
                .getSupportFragmentManager().findFragmentById(R.id.content))
                .findPreference(activity.getString(R.string.pref_key_app_update));
        // Even after an error and a cancel, the preference keeps the check time, and its summary
        // repeats the text the dialog showed.
        assertTrue(pref.getLastCheckTime() > 0);
        assertEquals(activity.getString(R.string.lbl_last_check_time, lastCheck.getText()), pref.getSummary());
    }

    /**
     * Waits for the toast count to grow rather than for a given text, so a toast that repeats an
     * earlier text is still detected.
     */
    private static void checkNow(AppUpdatePreferenceDialog fragment) throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }
}
