/*
 * Robolectric tests that drive ReaderService through onKeyEvent, onInterrupt and the
 * ConfigurationBroadcastReceiver senders. They check the effect on ScannerStandIn, on the
 * clipboard and on the service's private fields, which are read by reflection. startService gives
 * each test a fresh service and a newly registered scanner. Tests that need the trigger to work
 * first force the activated field to true, and they call idle() after each step before asserting.
 */
package it.syvelio.android.brc.service;

import static it.syvelio.android.brc.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import it.syvelio.android.brc.SettingsActivity;
import it.syvelio.android.brc.lexter.cipherlabrs30.R;
import it.syvelio.android.brc.preference.KeyCalibrationPreferenceDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scanner.ScannerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReaderServiceTest {

    /**
     * The tests use this key code as the trigger without calibrating anything, so the service must
     * already answer to it when it starts.
     */
    private static final int TRIGGER = 188;

    private ScannerStandIn scanner;
    private ReaderService service;

    @Before
    public void startService() {
        freshLocalBroadcasts();
        // The scanner listens on the application context for the press and release broadcasts, and
        // isPressed reports the last one it received.
        scanner = ScannerStandIn.register(RuntimeEnvironment.getApplication());
        service = Robolectric.setupService(ReaderService.class);
    }

    @Test
    public void aCalibratedKeyBecomesTheServicesTrigger() throws Exception {
        SettingsActivity activity = openSettings();
        KeyCalibrationPreferenceDialog fragment = tapPreference(activity, R.string.pref_key_trigger_calibration);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        View keyView = (View) dialog.findViewById(R.id.newKeyTextView).getParent();

        // Neither a down and up of code 219 nor an F6 down with repeat count 1 may show a key
        // name; only the F5 press below fills the text view.
        keyView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 219));
        keyView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 219));
        keyView.dispatchKeyEvent(KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F6), 0, 1));
        assertEquals("", ((TextView) dialog.findViewById(R.id.newKeyTextView)).getText().toString());
        keyView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
        keyView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F5));
        assertEquals("F5", ((TextView) dialog.findViewById(R.id.newKeyTextView)).getText().toString());
        // Confirming saves the calibration. The F5 down on the activated service below must then
        // press the scanner, which shows that the saved key reached the service.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        activate();
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
        idle();
        assertTrue(scanner.isPressed());
    }

    @Test
    public void theTriggerKeyReadsABarcodeIntoTheClipboard() throws Exception {
        activate();
        // The barcode is placed before the press, so the scanner holds it and broadcasts it only
        // when a press broadcast arrives.
        scanner.placeBarcode("4006381333931");

        // False is required for both the down and the up, so the service must not report the
        // trigger key as handled.
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, TRIGGER)));
        idle();
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, TRIGGER)));
        idle();

        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4006381333931", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(scanner.isPressed());
    }

    @Test
    public void onlyAnActivatedServicePressesAndOnlyOnTheFirstDown() throws Exception {
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, TRIGGER));
        idle();
        assertFalse(scanner.isPressed());

        activate();
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, TRIGGER));
        idle();
        // This releases the scanner behind the service's back, so the assertion below shows
        // whether the repeat with repeat count 1 sent a second press.
        scanner.onReceive(service, new android.content.Intent("android.intent.action.FUNC_RELEASE_BUTTON"));
        service.onKeyEvent(KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, TRIGGER), 0, 1));
        idle();
        assertFalse(scanner.isPressed());

        // A new down with repeat count 0, followed by onInterrupt, must leave the scanner
        // released.
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, TRIGGER));
        idle();
        service.onInterrupt();
        idle();
        assertFalse(scanner.isPressed());
    }

    @Test
    public void theRelayHandsEachSettingToTheService() throws Exception {
        // The service is activated first, so the test shows that the refused string switches it
        // off rather than merely leaving it off.
        activate();
        ConfigurationBroadcastReceiver.sendActivationString(service, "not-a-licence");
        idle();
        assertEquals(false, field(service, "activated"));

        ConfigurationBroadcastReceiver.sendKeycode(service, KeyEvent.KEYCODE_F7);
        idle();
        assertEquals(KeyEvent.KEYCODE_F7, field(service, "triggerKeyCode"));

        // Passing three nulls must clear both the first element of triggerConfig and the Bluetooth
        // session.
        ConfigurationBroadcastReceiver.sendBluetoothTrigger(service, null, null, null);
        idle();
        assertNull(((kotlin.Triple<?, ?, ?>) field(service, "triggerConfig")).getFirst());
        assertNull(field(service, "bluetoothSession"));
    }

    /** The licence check can't be passed here (no licence can be made): start behind it. */
    private void activate() throws Exception {
        setField(service, "activated", true);
    }
}
