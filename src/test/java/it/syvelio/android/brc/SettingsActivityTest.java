/*
 * Checks the settings screen: the five top-level preferences and their order, the phone-state
 * permission checks run at start, the defaults of the custom preferences, the NFC tag it keeps,
 * and how an invalid activation key is treated. Most tests build the activity with Robolectric and
 * idle the main looper, so posted work has run before the assertions.
 */
package it.syvelio.android.brc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

import it.syvelio.android.brc.i.ActivationHelper;
import it.syvelio.android.brc.i.ConfigHelper;
import it.syvelio.android.brc.lexter.cipherlabrs30.R;
import it.syvelio.android.brc.preference.ActivationPreference;
import it.syvelio.android.brc.preference.AppUpdatePreference;
import it.syvelio.android.brc.preference.BluetoothTriggerPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void opensWithTheFivePreferences() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // No permission is granted here, yet the preferences are still built.
        shadowOf(Looper.getMainLooper()).idle();

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();

        // The activation preference comes first and the app update preference fifth.
        assertEquals(5, screen.getPreferenceCount());
        assertEquals(activity.getString(R.string.pref_key_activation_string), screen.getPreference(0).getKey());
        assertEquals(activity.getString(R.string.pref_title_app_update), screen.getPreference(4).getTitle());
    }

    @Test
    public void withoutThePhoneStatePermissionTheStartChecksAskForIt() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Without the permission the start checks open a dialog; its root carries the tag data
        // binding gives the read-phone-state layout.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.getWindow().getDecorView().findViewWithTag("layout/dialog_read_phone_state_forced_0"));
        dialog.dismiss();

        // Only created and started, so the rationale flag can be set before onResume runs the
        // checks; with the rationale to be shown, resuming ends in a request for the permission.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).create().start();
        shadowOf(controller.get().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        controller.resume();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void preferencesDeclaredWithADefaultStartFromIt() {
        Context app = RuntimeEnvironment.getApplication();
        // The preferences are added to a bare screen rather than inflated, so only their own
        // default handling is exercised.
        PreferenceScreen screen = new PreferenceManager(app).createPreferenceScreen(app);
        AppUpdatePreference update = new AppUpdatePreference(app, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "pref_key_app_update")
                .addAttribute(android.R.attr.defaultValue, "1234").build());
        BluetoothTriggerPreference trigger = new BluetoothTriggerPreference(app, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "pref_key_trigger_bluetooth")
                .addAttribute(android.R.attr.defaultValue, "AA:BB:CC:DD:EE:01-AA==-AQ==").build());
        // A preference with no stored value takes its default when it is attached to the screen.
        screen.addPreference(update);
        screen.addPreference(trigger);
        // The string default 1234 comes back as a Long last check time.
        assertEquals(Long.valueOf(1234), update.getLastCheckTime());
        // Only the address part of the default is checked, as the first element of the value
        // getValue returns.
        assertEquals("AA:BB:CC:DD:EE:01", trigger.getValue().getFirst());
    }

    @Test
    public void foregroundDispatchKeepsTheLastTag() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        Tag tag = ShadowNfcAdapter.createMockTag();
        // A tag intent arrives, then a plain VIEW intent; the tag kept afterwards is still the
        // first one, so the VIEW intent did not replace it.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertSame(tag, controller.get().getTag());
    }

    @Test
    public void anInvalidKeyActivatesNothingAndTheUpdateFollowsTheActivationPreference() {
        // Written under the key the activation preference uses, as if it had been typed on the
        // settings screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_activation_string", "not-a-licence").commit();
        SettingsActivity activity = AppTestSupport.openSettings();
        // The invalid key is not copied into the activation store, and the default settings are
        // not written.
        assertNull(ActivationHelper.getActivationKey(activity));
        assertFalse(ConfigHelper.isInitialized(activity));

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.content);
        ActivationPreference activation = (ActivationPreference) fragment.findPreference("pref_key_activation_string");
        Preference update = fragment.findPreference("pref_key_app_update");
        // While the activation preference holds a key, here the invalid one, the update preference
        // is enabled; clearing the key disables it at once.
        assertTrue(update.isEnabled());
        activation.setActivationKey(null);
        assertFalse(update.isEnabled());
    }
}
