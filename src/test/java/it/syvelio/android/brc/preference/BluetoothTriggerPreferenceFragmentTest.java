/*
 * Tests the Bluetooth trigger setup dialog. It scans for advertising buttons and lists them,
 * connects to the one tapped and reads its idle value, records the pressed value, then saves the
 * trigger and broadcasts it. With the adapter off, tapping the preference prompts the user to
 * enable Bluetooth, and the dialog opens only once Bluetooth is on. Each test starts from reset
 * local broadcasts with location permission, location and the adapter enabled, so the dialog opens
 * straight away.
 */
package it.syvelio.android.brc.preference;

import static it.syvelio.android.brc.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import blebutton.BleButtonStandIn;

import it.syvelio.android.brc.SettingsActivity;
import it.syvelio.android.brc.ble.BleTriggerConfiguration;
import it.syvelio.android.brc.lexter.cipherlabrs30.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTriggerPreferenceFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void bluetoothReady() {
        freshLocalBroadcasts();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    @Test
    public void aTappedButtonIsReadPressedAndSaved() throws Exception {
        // Two buttons with idle value 0x00, one near and one far.
        BleButtonStandIn near = new BleButtonStandIn("00:11:22:33:44:55", new byte[]{0x00}, true);
        BleButtonStandIn far = new BleButtonStandIn("00:11:22:33:44:66", new byte[]{0x00}, false);
        SettingsActivity activity = openSettings();
        BluetoothTriggerPreferenceFragment fragment = tapPreference(activity, R.string.pref_key_trigger_bluetooth);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        // The spinner shows while the scan has found nothing yet.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.spinnerLayout).getVisibility());

        // far advertises at -80 and near at -40. Row 0 turns out to be near, since its address is
        // the one saved, so the list puts the stronger signal first.
        BleButtonStandIn.advertise(new BleButtonStandIn[]{far, near}, new int[]{-80, -40});
        settle();
        ListView list = dialog.findViewById(R.id.bluetoothDevicesListView);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.step1).getVisibility());
        assertEquals(2, list.getAdapter().getCount());

        list.getAdapter().getView(0, null, list).performClick();
        settle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.step2).getVisibility());
        // Values are shown as hex with a 0x prefix.
        assertEquals("0x00", ((TextView) dialog.findViewById(R.id.buttonIdleValueTextView)).getText().toString());
        // a reconnection closes the old connection and reads the same idle value again
        BluetoothGatt before = (BluetoothGatt) field(near, "gatt");
        near.dropConnection();
        settle();
        // The GATT object from before the drop must be closed, not left open beside the new
        // connection.
        assertTrue(shadowOf(before).isClosed());
        near.press(new byte[]{0x01});
        settle();
        assertEquals("0x01", ((TextView) dialog.findViewById(R.id.buttonPressedValueTextView)).getText().toString());

        // OK saves the trigger: the preference holds near's MAC and the pressed value, and the
        // summary names the MAC.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        BluetoothTriggerPreference pref = (BluetoothTriggerPreference) ((PreferenceFragmentCompat) activity
                .getSupportFragmentManager().findFragmentById(R.id.content))
                .findPreference(activity.getString(R.string.pref_key_trigger_bluetooth));
        assertEquals("00:11:22:33:44:55", pref.getValue().getFirst());
        assertArrayEquals(new byte[]{0x01}, pref.getValue().getThird());
        assertEquals(activity.getString(R.string.pref_summary_on_trigger_bluetooth, "00:11:22:33:44:55"), pref.getSummary());
        // The last broadcast sent carries the MAC under "e_btmac", which tells the reader side
        // about the new trigger.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("00:11:22:33:44:55", broadcast.getStringExtra("e_btmac"));
    }

    @Test
    public void enablingBluetoothFromThePromptOpensTheDialog() {
        BluetoothAdapter.getDefaultAdapter().disable();
        SettingsActivity activity = openSettings();
        // With the adapter off, tapping opens no dialog and asks to enable Bluetooth instead.
        assertNull(tapPreference(activity, R.string.pref_key_trigger_bluetooth));
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());

        // After a cancel, nothing else is started and no dialog appears.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG"));

        // The adapter is enabled before RESULT_OK arrives, so the dialog can open when the result
        // is handled.
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG")
                instanceof BluetoothTriggerPreferenceFragment);
    }

    @Test
    public void aSetupStartedWithBluetoothOffFails() {
        BluetoothAdapter.getDefaultAdapter().disable();
        // With the adapter off and BLE scanning not always available, the scan cannot start. Only
        // the failure callback records anything; the other three return Unit.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        boolean[] failed = {false};
        BleTriggerConfiguration setup = new BleTriggerConfiguration(app, results -> kotlin.Unit.INSTANCE,
                idle -> kotlin.Unit.INSTANCE, pressed -> kotlin.Unit.INSTANCE, () -> {
                    failed[0] = true;
                    return kotlin.Unit.INSTANCE;
                });
        setup.scanDevices();
        settle();
        assertTrue(failed[0]);
        setup.close();
    }

    @Test
    public void okWithoutAButtonDisablesTheTrigger() {
        SettingsActivity activity = openSettings();
        BluetoothTriggerPreferenceFragment fragment = tapPreference(activity, R.string.pref_key_trigger_bluetooth);
        // without NFC, a stored trigger and a tag, a long press on the progress writes no tag
        assertFalse(fragment.getDialog().findViewById(R.id.progressBar).performLongClick());

        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // With no button chosen, OK turns the trigger off and says so in a toast.
        assertEquals(activity.getString(R.string.lbl_bluetooth_trigger_disabled), ShadowToast.getTextOfLatestToast());
    }
}
