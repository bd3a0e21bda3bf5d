/*
 * Tests the BLE button trigger under Robolectric from several sides: the ReaderService bluetooth
 * session as the adapter state changes, buttons are pressed and the trigger is reconfigured;
 * BleContext posting a notification when the adapter goes down while connected; BleStateManager
 * routing local broadcasts through address filters, predicates and timed transitions; the GATT
 * callback retrying a failed descriptor write; and the trigger preference's string encoding. Each
 * step posts broadcasts or button events, then settles the main looper before asserting, so every
 * assertion reads the state after all queued callbacks have run.
 */
package it.syvelio.android.brc.ble;

import static it.syvelio.android.brc.AppTestSupport.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import blebutton.BleButtonStandIn;

import it.syvelio.android.brc.AppTestSupport;
import it.syvelio.android.brc.ble.model.BleEvent;
import it.syvelio.android.brc.ble.model.BleState;
import it.syvelio.android.brc.preference.BluetoothTriggerPreference;
import it.syvelio.android.brc.service.ConfigurationBroadcastReceiver;
import it.syvelio.android.brc.service.ReaderService;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scanner.ScannerStandIn;

@RunWith(RobolectricTestRunner.class)
public class BleContextTest {

    /**
     * Address the button advertises and the trigger is configured with; the reconfiguration step
     * uses a second address that differs only in the last byte.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        // Runs before each test so local broadcast state left over from an earlier test cannot
        // reach the state managers built here.
        AppTestSupport.freshLocalBroadcasts();
    }

    /**
     * Sends the system ACTION_STATE_CHANGED broadcast the way the adapter would, then settles so
     * every receiver has run before the caller asserts.
     */
    private void adapterState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        settle();
    }

    /**
     * Counts the notifications currently posted, read from the NotificationManager shadow; the
     * tests use it to see whether a bluetooth-off notice is showing.
     */
    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void theServicesButtonSessionPressesTheScanner() throws Exception {
        // The adapter starts disabled, so configuring the trigger cannot connect and must post
        // exactly one notification instead.
        BluetoothAdapter.getDefaultAdapter().disable();
        BleButtonStandIn button = new BleButtonStandIn(MAC, new byte[]{0x00}, false);
        ScannerStandIn scanner = ScannerStandIn.register(app);
        ReaderService service = Robolectric.setupService(ReaderService.class);

        // Configures the trigger with idle value 0x00 and pressed value 0x01, the same values the
        // button reports.
        ConfigurationBroadcastReceiver.sendBluetoothTrigger(service, MAC, new byte[]{0x00}, new byte[]{0x01});
        settle();
        assertEquals(1, notifications());

        // Enabling the adapter and broadcasting STATE_ON clears the notification, which shows the
        // session reacts to the adapter state change.
        BluetoothAdapter.getDefaultAdapter().enable();
        adapterState(BluetoothAdapter.STATE_ON);
        assertEquals(0, notifications());

        // The barcode is queued before the press, so the 0x01 press must trigger a scan whose text
        // ends up on the clipboard.
        scanner.placeBarcode("4006381333931");
        button.press(new byte[]{0x01});
        settle();
        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4006381333931", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        button.release();
        settle();
        assertFalse(scanner.isPressed());

        // A press after the connection drops still reaches the scanner, so the session reconnects
        // without being reconfigured.
        button.dropConnection();
        settle();
        button.press(new byte[]{0x01});
        settle();
        assertTrue(scanner.isPressed());

        // Reads the private bluetoothSession field by reflection. A different MAC must replace it
        // with a new object, and null MAC, idle and pressed values must remove it.
        Object first = AppTestSupport.field(service, "bluetoothSession");
        ConfigurationBroadcastReceiver.sendBluetoothTrigger(service, "00:11:22:33:44:66", new byte[]{0x00}, new byte[]{0x01});
        settle();
        assertNotSame(first, AppTestSupport.field(service, "bluetoothSession"));
        ConfigurationBroadcastReceiver.sendBluetoothTrigger(service, null, null, null);
        settle();
        assertNull(AppTestSupport.field(service, "bluetoothSession"));

        // Configuring the original MAC again yields a working session: press then release leaves
        // the scanner released.
        ConfigurationBroadcastReceiver.sendBluetoothTrigger(service, MAC, new byte[]{0x00}, new byte[]{0x01});
        settle();
        button.press(new byte[]{0x01});
        settle();
        button.release();
        settle();
        assertFalse(scanner.isPressed());
        // After onDestroy a press no longer reaches the scanner, so destroying the service tears
        // down its session.
        service.onDestroy();
        button.press(new byte[]{0x01});
        settle();
        assertFalse(scanner.isPressed());
    }

    @Test
    public void disablingTheAdapterFromAnActiveStateNotifies() {
        BluetoothAdapter.getDefaultAdapter().enable();
        new BleButtonStandIn(MAC, new byte[]{0x00}, true);
        // Both callbacks are Kotlin function types, which Java lambdas satisfy by returning
        // kotlin.Unit.INSTANCE; here they do nothing.
        BleContext context = new BleContext(app, MAC, new byte[]{0x00}, new byte[]{0x01}, () -> kotlin.Unit.INSTANCE, () -> kotlin.Unit.INSTANCE);
        context.connect();
        settle();
        assertEquals(0, notifications());

        // STATE_TURNING_OFF alone, with no STATE_OFF after it, is enough for the connected context
        // to post its notification.
        adapterState(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals(1, notifications());
        context.close();
    }

    @Test
    public void theStateManagerFiltersByAddressAndPredicateAndDelays() {
        // The manager is bound to MAC, so it ignores events broadcast for any other address.
        BleStateManager manager = new BleStateManager(app, MAC);
        manager.transitOnEvent(BleState.INIT, BleState.CONNECTED, BleEvent.BLE_CONNECTED);
        // The predicate reads the characteristic value from the "e_c_value" extra, so only a value
        // of exactly {1} counts as a press.
        manager.transitOnEvent(BleState.CONNECTED, BleState.BUTTON_PRESSED, BleEvent.BLE_CHARACTERISTIC_CHANGED,
                (Bundle extras) -> Arrays.equals(new byte[]{1}, extras.getByteArray("e_c_value")));
        // From BUTTON_PRESSED the manager moves to IDLE by itself once 500 ms have passed, with no
        // event needed.
        manager.transitAfter(BleState.BUTTON_PRESSED, BleState.IDLE, 500);

        // An event for address ...:66 leaves the state at INIT, which shows the address filter at
        // work.
        LocalBroadcastManager.getInstance(app).sendBroadcast(BleStateManager.Companion.createEventIntent(
                "00:11:22:33:44:66", BleState.INIT, BleEvent.BLE_CONNECTED, null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BleState.INIT, manager.getState());
        // broadcastEvent sends the event under the manager's own address, so this time the
        // transition applies.
        manager.broadcastEvent(BleEvent.BLE_CONNECTED, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BleState.CONNECTED, manager.getState());

        // A value of {2} fails the predicate, so the state stays CONNECTED.
        manager.broadcastEvent(BleEvent.BLE_CHARACTERISTIC_CHANGED, null, new byte[]{2});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BleState.CONNECTED, manager.getState());
        manager.broadcastEvent(BleEvent.BLE_CHARACTERISTIC_CHANGED, null, new byte[]{1});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BleState.BUTTON_PRESSED, manager.getState());

        // 400 ms is short of the 500 ms delay, so the state is still BUTTON_PRESSED; 200 ms more
        // makes 600, past the delay, and the state is IDLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(BleState.BUTTON_PRESSED, manager.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(BleState.IDLE, manager.getState());
    }

    @Test
    public void aFailedDescriptorWriteIsRetried() {
        BleStateManager manager = new BleStateManager(app);
        // The counter lives in an array because the lambda can only capture an effectively final
        // variable.
        int[] writes = {0};
        // The failure event maps SENDING_BUTTON_DESCRIPTOR back to itself, so the onStateReached
        // action runs again and writes once more.
        manager.transitOnEvent(BleState.SENDING_BUTTON_DESCRIPTOR, BleState.SENDING_BUTTON_DESCRIPTOR, BleEvent.BLE_DESCRIPTOR_WRITE_FAILURE);
        manager.transitOnEvent(BleState.SENDING_BUTTON_DESCRIPTOR, BleState.SENT_BUTTON_DESCRIPTOR, BleEvent.BLE_DESCRIPTOR_WRITE_SUCCESS);
        manager.onStateReached(BleState.SENDING_BUTTON_DESCRIPTOR, () -> {
            writes[0]++;
            return kotlin.Unit.INSTANCE;
        });
        // Entering the state runs the action once, so writes is 1 before any failure.
        manager.transit(BleState.SENDING_BUTTON_DESCRIPTOR);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the status matters in this test; the gatt and descriptor are passed as null.
        new BleGattCallback(manager).onDescriptorWrite(null, null, BluetoothGatt.GATT_FAILURE);
        shadowOf(Looper.getMainLooper()).idle();

        // Two writes means the first entry plus one retry, and the state stays
        // SENDING_BUTTON_DESCRIPTOR while the retry waits for its result.
        assertEquals(2, writes[0]);
        assertEquals(BleState.SENDING_BUTTON_DESCRIPTOR, manager.getState());
    }

    @Test
    public void theTriggerValueRoundTrips() {
        // encodeValue packs the MAC, idle and pressed values into one string, and parseValue gives
        // back a triple with them in that order.
        String value = BluetoothTriggerPreference.encodeValue(MAC, new byte[]{1, 2, 3}, new byte[]{4});
        assertEquals(MAC, BluetoothTriggerPreference.parseValue(value).getFirst());
        assertArrayEquals(new byte[]{1, 2, 3}, BluetoothTriggerPreference.parseValue(value).getSecond());
        assertArrayEquals(new byte[]{4}, BluetoothTriggerPreference.parseValue(value).getThird());
        // A null idle value encodes to null rather than a partial string. Malformed or null input
        // parses to a triple with a null MAC instead of throwing.
        assertNull(BluetoothTriggerPreference.encodeValue(MAC, null, new byte[]{4}));
        assertNull(BluetoothTriggerPreference.parseValue("a-b").getFirst());
        assertNull(BluetoothTriggerPreference.parseValue(null).getFirst());
    }
}
