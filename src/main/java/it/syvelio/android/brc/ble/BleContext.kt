/*
 * Drives one remote BLE button through a state machine. The device is connected, its services are
 * discovered, notifications are enabled on the button characteristic and a link-loss alert level
 * is written when that service exists; the machine then toggles between IDLE and BUTTON_PRESSED,
 * calling onPressed or onIdle. Adapter on/off broadcasts arrive through BleStateReceiver and GATT
 * callbacks through BleGattCallback. Both feed the same BleStateManager, whose onStateReached
 * handlers act on the shared gatt field. connect() starts the cycle from INIT, and close() ends
 * it.
 */
package it.syvelio.android.brc.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import it.syvelio.android.brc.ble.model.BleEvent
import it.syvelio.android.brc.ble.model.BleState
import it.syvelio.android.brc.common.bluetooth.model.BleUuid
import it.syvelio.android.brc.notification.NotificationHelper
import java.util.UUID

/**
 * The device is found by its address. Incoming button values are matched byte for byte against
 * buttonIdleVal and buttonPressedVal.
 */
class BleContext(context: Context,
                 address: String,
                 buttonIdleVal: ByteArray,
                 buttonPressedVal: ByteArray,
                 onIdle: () -> Unit,
                 onPressed: () -> Unit) {

    private val context: Context
    private val bluetoothManager: BluetoothManager
    private val bluetoothAdapter: BluetoothAdapter?
    private val bluetoothDevice: BluetoothDevice
    private val stateMachine: BleStateManager
    private val stateReceiver: BleStateReceiver
    /**
     * Created on the first CONNECTING and reused on later reconnects. It is set back to null when
     * the adapter turns off, so the next connection builds a fresh one.
     */
    private var gatt: BluetoothGatt? = null

    init {
        this.context = context
        bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
        // The address is uppercased because BluetoothAdapter rejects addresses with lowercase hex
        // digits.
        bluetoothDevice = bluetoothAdapter!!.getRemoteDevice(address.toUpperCase())

        stateMachine = BleStateManager(context, bluetoothDevice.address)
        stateReceiver = BleStateReceiver(stateMachine)
        // Adapter state changes reach the state machine through this receiver until close()
        // unregisters it.
        context.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))

        // ANY -> ADAPTER_DISABLED
        BleState.values().subtract(setOf(BleState.INIT, BleState.ADAPTER_DISABLED, BleState.CLOSED)).forEach {
            // Every state except INIT, ADAPTER_DISABLED and CLOSED moves to ADAPTER_DISABLED on
            // BLE_DISABLED, so for example IDLE goes to ADAPTER_DISABLED.
            stateMachine.transitOnEvent(it, BleState.ADAPTER_DISABLED, BleEvent.BLE_DISABLED)
        }

        // The old gatt is released here because it cannot outlive the adapter, and the next
        // CONNECTING handler then calls connectGatt() again.
        stateMachine.onStateReached(BleState.ADAPTER_DISABLED) {
            NotificationHelper.showBluetoothDisabledNotification(getContext())
            gatt?.disconnect()
            gatt?.close()
            gatt = null
        }

        // ADAPTER_DISABLED -> CONNECTING
        stateMachine.transitOnEvent(BleState.ADAPTER_DISABLED,
                BleState.CONNECTING,
                BleEvent.BLE_ENABLED)
        stateMachine.onStateReached(BleState.CONNECTING) {
            NotificationHelper.cancelBluetoothNotification(getContext())
            // After a plain disconnect the existing gatt is kept, and connect() on it reconnects
            // to the same device.
            val connectingGatt = gatt ?: connectGatt()
            gatt = connectingGatt
            connectingGatt.connect()
            Log.d("BleTriggerListening", "BluetoothGatt#connect() finished")
        }

        // {INIT, CONNECTING} -> CONNECTED
        stateMachine.transitOnEvent(BleState.INIT,
                BleState.CONNECTED,
                BleEvent.BLE_CONNECTED)
        stateMachine.transitOnEvent(BleState.CONNECTING,
                BleState.CONNECTED,
                BleEvent.BLE_CONNECTED)

        stateMachine.onStateReached(BleState.CONNECTED) {
            // This relies on the CONNECTING handler having already stored gatt.
            gatt!!.discoverServices()
        }

        // CONNECTED -> SERVICE_DISCOVERED
        stateMachine.transitOnEvent(BleState.CONNECTED,
                BleState.SERVICE_DISCOVERED,
                BleEvent.BLE_SERVICE_DISCOVER_SUCCESS)
        // A failed discovery is registered as a transition from CONNECTED back to CONNECTED
        // itself.
        stateMachine.transitOnEvent(BleState.CONNECTED,
                BleState.CONNECTED,
                BleEvent.BLE_SERVICE_DISCOVER_FAILURE)

        // SERVICE_DISCOVERED -> SENDING_BUTTON_DESCRIPTOR
        stateMachine.transitAfter(BleState.SERVICE_DISCOVERED,
                BleState.SENDING_BUTTON_DESCRIPTOR)
        // Two steps are needed: notifications are first enabled locally, then the client
        // configuration descriptor is written so the device starts sending them.
        stateMachine.onStateReached(BleState.SENDING_BUTTON_DESCRIPTOR) {
            val buttonService = gatt!!.getService(BleUuid.BUTTON_SERVICE.uuid)
            val buttonCharacteristic = buttonService.getCharacteristic(BleUuid.BUTTON_STATE.uuid)
            gatt!!.setCharacteristicNotification(buttonCharacteristic, true)
            val buttonDescriptor = buttonCharacteristic.getDescriptor(BleUuid.CLIENT_CHARACTERISTIC_CONFIG.uuid)
            buttonDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            try {
                gatt!!.writeDescriptor(buttonDescriptor)
            } catch (e: IllegalStateException) {
                // If the descriptor write throws, the machine falls back to CONNECTED instead of
                // waiting for a write event that will not come.
                stateMachine.transit(BleState.CONNECTED)
            }
        }

        // SENDING_BUTTON_DESCRIPTOR -> SENT_BUTTON_DESCRIPTOR
        stateMachine.transitOnEvent(BleState.SENDING_BUTTON_DESCRIPTOR,
                BleState.SENT_BUTTON_DESCRIPTOR,
                BleEvent.BLE_DESCRIPTOR_WRITE_SUCCESS)
        // A failed descriptor write returns to SENDING_BUTTON_DESCRIPTOR itself.
        stateMachine.transitOnEvent(BleState.SENDING_BUTTON_DESCRIPTOR,
                BleState.SENDING_BUTTON_DESCRIPTOR,
                BleEvent.BLE_DESCRIPTOR_WRITE_FAILURE)

        // SENT_BUTTON_DESCRIPTOR -> SENDING_LINK_LOSS
        stateMachine.transitAfter(BleState.SENT_BUTTON_DESCRIPTOR,
                BleState.SENDING_LINK_LOSS)
        stateMachine.onStateReached(BleState.SENDING_LINK_LOSS) {
            val linkLossService = gatt!!.getService(BleUuid.LINK_LOSS_SERVICE.uuid)
            // The link-loss service is optional. Without it the machine jumps straight to READY
            // and the SENT_LINK_LOSS step is skipped.
            if (linkLossService != null) {
                val linkLossCharacteristic = linkLossService.getCharacteristic(BleUuid.LINK_LOSS_ALERT_LEVEL.uuid)
                // Writes alert level 0 as one uint8 at offset 0, which the Bluetooth Alert Level
                // characteristic defines as no alert.
                linkLossCharacteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0)
                gatt!!.writeCharacteristic(linkLossCharacteristic)
            } else {
                stateMachine.transit(BleState.READY)
            }
        }

        // SENDING_LINK_LOSS -> SENT_LINK_LOSS
        stateMachine.transitOnEvent(BleState.SENDING_LINK_LOSS,
                BleState.SENT_LINK_LOSS,
                BleEvent.BLE_CHARACTERISTIC_WRITE_SUCCESS)
        // A failed characteristic write returns to SENDING_LINK_LOSS itself.
        stateMachine.transitOnEvent(BleState.SENDING_LINK_LOSS,
                BleState.SENDING_LINK_LOSS,
                BleEvent.BLE_CHARACTERISTIC_WRITE_FAILURE)

        // SENT_LINK_LOSS -> READY
        stateMachine.transitAfter(BleState.SENT_LINK_LOSS,
                BleState.READY)

        // READY -> IDLE
        stateMachine.transitAfter(BleState.READY,
                BleState.IDLE)

        // IDLE -> BUTTON_PRESSED
        stateMachine.transitOnEvent(BleState.IDLE,
                BleState.BUTTON_PRESSED,
                BleEvent.BLE_CHARACTERISTIC_CHANGED) { extras ->
            (extras.getSerializable(BleStateManager.INTENT_EXTRA_CHARACTERISTIC_UUID) as UUID?) == BleUuid.BUTTON_STATE.uuid &&
                    buttonPressedVal.contentEquals(extras.getByteArray(BleStateManager.INTENT_EXTRA_CHARACTERISTIC_VALUE)).apply {
                        // This guard is true only when both the UUID and the value match. apply
                        // calls onPressed only in that case and returns the same boolean, so the
                        // callback fires exactly when the transition is taken. If the idle value
                        // arrives instead, the guard fails and the state stays IDLE.
                        if (this)
                            onPressed()
                    }
        }

        // BUTTON_PRESSED -> IDLE
        stateMachine.transitOnEvent(BleState.BUTTON_PRESSED,
                BleState.IDLE,
                BleEvent.BLE_CHARACTERISTIC_CHANGED) { extras ->
            (extras.getSerializable(BleStateManager.INTENT_EXTRA_CHARACTERISTIC_UUID) as UUID?) == BleUuid.BUTTON_STATE.uuid &&
                    buttonIdleVal.contentEquals(extras.getByteArray(BleStateManager.INTENT_EXTRA_CHARACTERISTIC_VALUE)).apply {
                        // This mirrors the pressed guard: only the idle value on BUTTON_STATE
                        // moves back to IDLE, and only then is onIdle called.
                        if (this)
                            onIdle()
                    }
        }

        // ANY -> CONNECTING
        BleState.values().subtract(setOf(BleState.INIT, BleState.ADAPTER_DISABLED, BleState.CLOSED)).forEach {
            // A disconnect in any active state leads to CONNECTING, whose handler reconnects the
            // kept gatt.
            stateMachine.transitOnEvent(it, BleState.CONNECTING, BleEvent.BLE_DISCONNECTED)
        }

    }

    fun getAddress(): String = bluetoothDevice.address

    fun getContext() = context

    fun connectGatt(): BluetoothGatt {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // autoConnect is false. From API 23 on, TRANSPORT_LE forces a low-energy link. Each
            // call makes a new callback bound to the same state machine.
            bluetoothDevice.connectGatt(context, false, BleGattCallback(stateMachine), BluetoothDevice.TRANSPORT_LE)
        } else {
            bluetoothDevice.connectGatt(context, false, BleGattCallback(stateMachine))
        }
    }

    fun connect() {
        Log.d(TAG, "connect()")
        // If there is no adapter or it is off, the machine waits in ADAPTER_DISABLED for
        // BLE_ENABLED. Otherwise the move to CONNECTING is requested only with INIT as the current
        // state.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
            stateMachine.transit(BleState.ADAPTER_DISABLED)
        else
            stateMachine.transitIf(BleState.INIT, BleState.CONNECTING)
    }

    fun close() {
        Log.d(TAG, "close()")

        // CLOSED is entered first because it is left out of the disabled and disconnected
        // transitions, so late events do not restart connecting. Only then are the manager and
        // gatt released.
        stateMachine.transit(BleState.CLOSED)
        stateMachine.close()

        gatt?.disconnect()
        gatt?.close()

        // Call close() only once: a second unregisterReceiver call throws
        // IllegalArgumentException.
        context.unregisterReceiver(stateReceiver)
    }

    companion object {
        private const val TAG = "BleContext"
    }

}
