// Stand-in for the Bluetooth LE trigger button (a device, not to be had here), played on
// Robolectric's Bluetooth shadows, which are the host. It advertises the button service to the
// running scans; once the app connects it is the peripheral behind the GATT callback the app gave:
// the shadow answers service discovery (with the services below), reads and writes; this class
// adds the connection of an auto-connect and the notifications of a press or a release.
package blebutton;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class BleButtonStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    private static final UUID BUTTON_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID BUTTON_STATE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID LINK_LOSS_SERVICE = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    private static final UUID ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final byte[] idleValue;
    private final BluetoothGattCharacteristic state;
    private final ArrayList<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGatt gatt;

    public BleButtonStandIn(String address, byte[] idleValue, boolean linkLoss) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.idleValue = idleValue;
        state = new BluetoothGattCharacteristic(BUTTON_STATE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        state.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        state.setValue(idleValue);
        BluetoothGattService button = new BluetoothGattService(BUTTON_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        button.addCharacteristic(state);
        services.add(button);
        if (linkLoss) {
            BluetoothGattService service = new BluetoothGattService(LINK_LOSS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(ALERT_LEVEL,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            services.add(service);
        }
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** Sends the buttons' advertisements, as heard with the given signal strengths, to every running scan as one batch. */
    public static void advertise(BleButtonStandIn[] buttons, int[] rssi) {
        ArrayList<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < buttons.length; i++) {
            results.add(new ScanResult(buttons[i].device, null, rssi[i], SystemClock.elapsedRealtimeNanos()));
        }
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onBatchScanResults(results);
        }
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt gatt) {
        this.gatt = gatt;
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        // An auto-connect asks for no connect(): the button connects once it is in range.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!shadowOf(gatt).isConnected()) {
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    public void press(byte[] pressedValue) {
        notifyState(pressedValue);
    }

    public void release() {
        notifyState(idleValue);
    }

    public void dropConnection() {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void notifyState(byte[] value) {
        state.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, state);
    }
}
