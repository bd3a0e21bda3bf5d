/*
 * Turns Android GATT client callbacks into BleEvent broadcasts through the shared BleStateManager.
 * The manager stamps each broadcast with its current state and address, so receivers registered by
 * transitOnEvent can react. Characteristic callbacks forward the characteristic UUID and, on
 * success or change, its current value. Descriptor, service discovery and connection callbacks
 * forward only the event. Any status other than GATT_SUCCESS selects the matching failure event,
 * and a null characteristic is tolerated by sending a null UUID.
 */
package it.syvelio.android.brc.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import it.syvelio.android.brc.ble.model.BleEvent;

public final class BleGattCallback extends BluetoothGattCallback {

    private static final String TAG = "BleGattCallback";

    /**
     * Sink for every event produced here; events are only broadcast, never applied to the state
     * directly, so state changes only through transitions registered on the manager.
     */
    private final BleStateManager stateManager;

    public BleGattCallback(BleStateManager bleStateManager) {
        stateManager = bleStateManager;
    }

    @Override
    public void onCharacteristicChanged(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic
    ) {
        Log.d(TAG, "onCharacteristicChanged: " + (characteristic != null ? characteristic.getUuid() : null));
        // The value is read from the characteristic at callback time; a null characteristic sends
        // neither UUID nor value, and createEventIntent then leaves both extras out.
        stateManager.broadcastEvent(
                BleEvent.BLE_CHARACTERISTIC_CHANGED,
                characteristic != null ? characteristic.getUuid() : null,
                characteristic != null ? characteristic.getValue() : null
        );
    }

    @Override
    public void onCharacteristicRead(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            int status
    ) {
        Log.d(TAG, "onCharacteristicRead: " + status + ": " + (characteristic != null ? characteristic.getUuid() : null));
        // On failure the value is withheld, so the failure intent carries at most the address and
        // UUID extras.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            stateManager.broadcastEvent(
                    BleEvent.BLE_CHARACTERISTIC_READ_FAILURE,
                    characteristic != null ? characteristic.getUuid() : null,
                    null
            );
        } else {
            stateManager.broadcastEvent(
                    BleEvent.BLE_CHARACTERISTIC_READ_SUCCESS,
                    characteristic != null ? characteristic.getUuid() : null,
                    characteristic != null ? characteristic.getValue() : null
            );
        }
    }

    @Override
    public void onCharacteristicWrite(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            int status
    ) {
        // Write results mirror reads: failure drops the value, and success echoes the
        // characteristic's current value back.
        Log.d(TAG, "onCharacteristicWrite: " + status + ": " + (characteristic != null ? characteristic.getUuid() : null));
        if (status != BluetoothGatt.GATT_SUCCESS) {
            stateManager.broadcastEvent(
                    BleEvent.BLE_CHARACTERISTIC_WRITE_FAILURE,
                    characteristic != null ? characteristic.getUuid() : null,
                    null
            );
        } else {
            stateManager.broadcastEvent(
                    BleEvent.BLE_CHARACTERISTIC_WRITE_SUCCESS,
                    characteristic != null ? characteristic.getUuid() : null,
                    characteristic != null ? characteristic.getValue() : null
            );
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d(TAG, "onConnectionStateChange: newState=" + newState);
        // Only newState decides the event, and the status argument is not checked; a newState
        // outside these four cases broadcasts nothing.
        switch (newState) {
            case BluetoothGatt.STATE_CONNECTED:
                stateManager.broadcastEvent(BleEvent.BLE_CONNECTED, null, null);
                break;
            case BluetoothGatt.STATE_CONNECTING:
                stateManager.broadcastEvent(BleEvent.BLE_CONNECTING, null, null);
                break;
            case BluetoothGatt.STATE_DISCONNECTED:
                stateManager.broadcastEvent(BleEvent.BLE_DISCONNECTED, null, null);
                break;
            case BluetoothGatt.STATE_DISCONNECTING:
                stateManager.broadcastEvent(BleEvent.BLE_DISCONNECTING, null, null);
                break;
        }
    }

    @Override
    public void onDescriptorRead(
            BluetoothGatt gatt,
            BluetoothGattDescriptor descriptor,
            int status
    ) {
        // The descriptor UUID is only logged; the broadcast events carry no UUID, so receivers
        // cannot tell which descriptor finished.
        Log.d(TAG, "onDescriptorRead: " + status + ": " + (descriptor != null ? descriptor.getUuid() : null));
        if (status != BluetoothGatt.GATT_SUCCESS) {
            stateManager.broadcastEvent(BleEvent.BLE_DESCRIPTOR_READ_FAILURE, null, null);
        } else {
            stateManager.broadcastEvent(BleEvent.BLE_DESCRIPTOR_READ_SUCCESS, null, null);
        }
    }

    @Override
    public void onDescriptorWrite(
            BluetoothGatt gatt,
            BluetoothGattDescriptor descriptor,
            int status
    ) {
        Log.d(TAG, "onDescriptorWrite: " + status + ": " + (descriptor != null ? descriptor.getUuid() : null));
        if (status != BluetoothGatt.GATT_SUCCESS) {
            stateManager.broadcastEvent(BleEvent.BLE_DESCRIPTOR_WRITE_FAILURE, null, null);
        } else {
            stateManager.broadcastEvent(BleEvent.BLE_DESCRIPTOR_WRITE_SUCCESS, null, null);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(TAG, "onServicesDiscovered: " + status);
        // Discovery success or failure is reported without payload; the discovered services
        // themselves stay on the BluetoothGatt object.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            stateManager.broadcastEvent(BleEvent.BLE_SERVICE_DISCOVER_FAILURE, null, null);
        } else {
            stateManager.broadcastEvent(BleEvent.BLE_SERVICE_DISCOVER_SUCCESS, null, null);
        }
    }
}
