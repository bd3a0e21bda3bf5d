/*
 * Maps system Bluetooth adapter state broadcasts to BleEvent broadcasts on the given manager.
 */
package it.syvelio.android.brc.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.syvelio.android.brc.ble.model.BleEvent;

public final class BleStateReceiver extends BroadcastReceiver {

    private final BleStateManager stateManager;

    public BleStateReceiver(BleStateManager bleStateManager) {
        stateManager = bleStateManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action fails this check, so the switch never dereferences a
        // null intent.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent != null ? intent.getAction() : null)) {
            // A missing state extra defaults to ERROR and, like STATE_TURNING_ON, produces no
            // event; STATE_TURNING_OFF already counts as disabled, so BLE_DISABLED can arrive
            // twice during one shutdown.
            switch (intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR
            )) {
                case BluetoothAdapter.STATE_OFF:
                    stateManager.broadcastEvent(BleEvent.BLE_DISABLED, null, null);
                    break;
                case BluetoothAdapter.STATE_ON:
                    stateManager.broadcastEvent(BleEvent.BLE_ENABLED, null, null);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    stateManager.broadcastEvent(BleEvent.BLE_DISABLED, null, null);
                    break;
            }
        }
    }
}
