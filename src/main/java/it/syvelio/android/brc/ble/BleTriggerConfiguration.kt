/*
 * Drives a BLE button through scanning, connecting, service discovery, reading its idle value,
 * enabling notifications and writing a link-loss level, then watches it for presses. The
 * constructor does this by registering entry actions and event-driven transitions on a
 * BleStateManager. Callers use scanDevices, then connectDevice once scan results have moved the
 * machine to DISCOVERED_DEVICES, and close at the end. The entry actions share the gatt, device
 * and address fields. idleValue and pressedValue keep the last readings passed to the callbacks,
 * and any disconnection outside CLOSED leads back to CONNECTING.
 */
package it.syvelio.android.brc.ble

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothDevice.TRANSPORT_LE
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import android.util.Log

import it.syvelio.android.brc.ble.model.BleEvent.*
import it.syvelio.android.brc.ble.model.BleState
import it.syvelio.android.brc.ble.model.BleState.*
import it.syvelio.android.brc.common.bluetooth.model.BleUuid

import java.util.UUID

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BleTriggerConfiguration(
                context: Context,
                onScanResults: (List<ScanResult>) -> Unit,
                onButtonIdleVal: (ByteArray) -> Unit,
                onButtonPressedVal: (ByteArray) -> Unit,
                onFailed: () -> Unit
) {

    private val stateMachine = BleStateManager(context)
    private val bluetoothManager = context.getSystemService(
                    Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val bluetoothAdapter = bluetoothManager.adapter
    // Null while Bluetooth is off.
    private val bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner

    /**
     * The callback gets the state machine along with a lambda that passes each batch of results on
     * to onScanResults.
     */
    private val scanCallback = BleScanCallback(stateMachine) { onScanResults(it) }

    private var device: BluetoothDevice? = null
    private var gatt: BluetoothGatt? = null
    private var address: String? = null

    /**
     * Last idle reading passed to onButtonIdleVal. IDLE is only reachable through
     * READ_BUTTON_IDLE_VALUE_SUCCESS, whose guard stores this value first, so the IDLE handler can
     * dereference it.
     */
    private var idleValue: ByteArray? = null
    /**
     * Last pressed reading passed to onButtonPressedVal, so the same bytes are not reported twice
     * in a row.
     */
    private var pressedValue: ByteArray? = null

    init {
        // Entering DISCOVERING_DEVICES starts a low-latency scan that only matches devices
        // advertising the button service. The 1000 ms report delay asks for results in batches,
        // which fits the List<ScanResult> callback.
        stateMachine.onStateReached(DISCOVERING_DEVICES) {
            val filters = ArrayList<ScanFilter>()
            val filter = ScanFilter.Builder()
                            .setServiceUuid(ParcelUuid(BleUuid.BUTTON_SERVICE.uuid))
                            .build()
            filters.add(filter)

            val settingsBuilder = ScanSettings.Builder()
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            settingsBuilder.setReportDelay(1000)
            val settings = settingsBuilder.build()

            try {
                // Without a scanner (Bluetooth was off) no scan can start: that fails too.
                bluetoothLeScanner?.startScan(filters, settings, scanCallback) ?: onFailed()
            } catch (e: IllegalStateException) {
                Log.d(TAG, e.message)
                onFailed()
            }
        }
        stateMachine.transitOnEvent(DISCOVERING_DEVICES, DISCOVERED_DEVICES, BLE_SCAN_RESULTS)
        // A failed scan keeps the machine in DISCOVERING_DEVICES instead of advancing.
        stateMachine.transitOnEvent(DISCOVERING_DEVICES, DISCOVERING_DEVICES, BLE_SCAN_FAILED)


        stateMachine.onStateReached(CONNECTING) {
            // Scanning stops before the connection attempt; with the adapter off it can't.
            try {
                bluetoothLeScanner?.stopScan(scanCallback)
            } catch (ex: IllegalStateException) {
                Log.d(TAG, "Can't stop scanning: ${ex.message}")
            }
            // getRemoteDevice accepts only upper-case hex addresses. connectDevice already
            // upper-cases the address, and doing it again here covers any other path into
            // CONNECTING.
            val addressUp = address?.toUpperCase()
            val gattCallback = BleGattCallback(stateMachine)

            device = bluetoothAdapter.getRemoteDevice(addressUp)
            stateMachine.setAddress(device?.address)
            // A connection left from before a disconnection is closed before the new one.
            gatt?.close()
            // Both branches pass autoConnect true. From API 23 the overload that takes a transport
            // forces LE, so a dual-mode device is not reached over classic Bluetooth.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                gatt = device?.connectGatt(context, true,
                                gattCallback, TRANSPORT_LE)
            }
            else{
                gatt = device?.connectGatt(context, true, gattCallback)
            }
            Log.d(TAG, "BluetoothDevice#connectGatt() finished")

        }
        // BLE_CONNECTED is also accepted from INIT, so a connection event that arrives before any
        // scan still leads to service discovery.
        stateMachine.transitOnEvent(INIT, CONNECTED, BLE_CONNECTED)
        stateMachine.transitOnEvent(CONNECTING, CONNECTED, BLE_CONNECTED)


        stateMachine.onStateReached(CONNECTED) {
           gatt?.discoverServices()
        }
        stateMachine.transitOnEvent(CONNECTED, SERVICE_DISCOVERED, BLE_SERVICE_DISCOVER_SUCCESS)

        // A failed discovery stays in CONNECTED rather than moving on.
        stateMachine.transitOnEvent(CONNECTED, CONNECTED, BLE_SERVICE_DISCOVER_FAILURE)

        stateMachine.transitAfter(SERVICE_DISCOVERED, READ_BUTTON_IDLE_VALUE)


        // Reads the button-state characteristic once. The result comes back as
        // BLE_CHARACTERISTIC_READ_SUCCESS or BLE_CHARACTERISTIC_READ_FAILURE, handled by the two
        // transitions below.
        stateMachine.onStateReached(READ_BUTTON_IDLE_VALUE) {
            val service =
                gatt?.getService(BleUuid.BUTTON_SERVICE.uuid)

            val charac = service?.getCharacteristic(BleUuid.BUTTON_STATE.uuid)
            gatt?.readCharacteristic(charac)
        }

        stateMachine.transitOnEvent(READ_BUTTON_IDLE_VALUE,
                        READ_BUTTON_IDLE_VALUE_SUCCESS,
                        BLE_CHARACTERISTIC_READ_SUCCESS){bundle ->
            val uuid = bundle.getSerializable(BleStateManager.INTENT_EXTRA_CHARACTERISTIC_UUID) as UUID?
            val value = bundle.getByteArray(BleStateManager.INTENT_EXTRA_CHARACTERISTIC_VALUE)
            // Returns true for any BUTTON_STATE read. Only bytes that differ from the stored idle
            // value are stored and reported; an identical read after a reconnection goes on.
            if(uuid == BleUuid.BUTTON_STATE.uuid
                            && value != null){
                // Example: a first read of [0x00] finds idleValue null, so it is stored and
                // reported. A later read of [0x00] matches the stored value and is not reported,
                // but the guard still returns true.
                if((idleValue == null)
                            || !idleValue!!.contentEquals(value)){
                    idleValue = value
                    onButtonIdleVal(value)
                }
                true
            }else{
                false
            }
        }
        // A read failure keeps the machine in READ_BUTTON_IDLE_VALUE.
        stateMachine.transitOnEvent(READ_BUTTON_IDLE_VALUE,
                        READ_BUTTON_IDLE_VALUE,
                        BLE_CHARACTERISTIC_READ_FAILURE)

        stateMachine.transitAfter(READ_BUTTON_IDLE_VALUE_SUCCESS, SENDING_BUTTON_DESCRIPTOR)

        // Notifications need both steps: the local setCharacteristicNotification and writing
        // ENABLE_NOTIFICATION_VALUE to the client configuration descriptor. Without the descriptor
        // write, the peripheral sends no changes.
        stateMachine.onStateReached(SENDING_BUTTON_DESCRIPTOR) {
            val charac = gatt?.getService(BleUuid.BUTTON_SERVICE.uuid)
                            ?.getCharacteristic(BleUuid.BUTTON_STATE.uuid)
            gatt?.setCharacteristicNotification(charac, true)
            val descriptor = charac?.getDescriptor(BleUuid.CLIENT_CHARACTERISTIC_CONFIG.uuid)
            descriptor?.value = ENABLE_NOTIFICATION_VALUE
            gatt?.writeDescriptor(descriptor)
        }
        stateMachine.transitOnEvent(SENDING_BUTTON_DESCRIPTOR,
                        SENT_BUTTON_DESCRIPTOR,
                        BLE_DESCRIPTOR_WRITE_SUCCESS)
        stateMachine.transitOnEvent(SENDING_BUTTON_DESCRIPTOR,
                        SENDING_BUTTON_DESCRIPTOR,
                        BLE_DESCRIPTOR_WRITE_FAILURE)

        stateMachine.transitAfter(SENT_BUTTON_DESCRIPTOR, SENDING_LINK_LOSS)


        // Alert level 0 means no alert in the standard Link Loss service. A device without that
        // service skips straight to READY.
        stateMachine.onStateReached(SENDING_LINK_LOSS) {
            val service = gatt?.getService(BleUuid.LINK_LOSS_SERVICE.uuid)
            if(service != null){
                val charac = service.getCharacteristic(BleUuid.LINK_LOSS_ALERT_LEVEL.uuid)
                // Writes the value 0 as one unsigned byte at offset 0.
                charac.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0)
                gatt?.writeCharacteristic(charac)
            }else{
                stateMachine.transit(READY)
            }
        }

        stateMachine.transitOnEvent(SENDING_LINK_LOSS,
                        SENT_LINK_LOSS,
                        BLE_CHARACTERISTIC_WRITE_SUCCESS)

        stateMachine.transitOnEvent(SENDING_LINK_LOSS,
                        SENDING_LINK_LOSS,
                        BLE_CHARACTERISTIC_WRITE_FAILURE)
        stateMachine.transitAfter(SENT_LINK_LOSS, READY)

        // READY passes straight on to IDLE, where button notifications are evaluated.
        stateMachine.transitAfter(READY, IDLE)


        // Example with idle [0x00]: a notification of [0x01] differs from idle and from a null
        // pressedValue, so it is stored and reported, and the machine goes to BUTTON_PRESSED. A
        // following [0x00] matches idle, and another [0x01] matches pressedValue, so both return
        // false and the machine stays in IDLE.
        stateMachine.transitOnEvent(IDLE,
            BUTTON_PRESSED,
            BLE_CHARACTERISTIC_CHANGED){
            val uuid = it.getSerializable(BleStateManager.INTENT_EXTRA_CHARACTERISTIC_UUID) as UUID?
            val value = it.getByteArray(BleStateManager.INTENT_EXTRA_CHARACTERISTIC_VALUE)
            val idle = idleValue!!

            if(uuid == BleUuid.BUTTON_STATE.uuid
                            && value != null
                            && !idle.contentEquals(value)
                            && (pressedValue == null || !pressedValue!!.contentEquals(value))){
                pressedValue = value
                onButtonPressedVal(value)
                true
            }else{
                false
            }
        }

        // Going back to IDLE lets the next change notification be evaluated.
        stateMachine.transitAfter(BUTTON_PRESSED, IDLE)

        // a disconnection from any state except CLOSED triggers a reconnection
        BleState.values().subtract(setOf(CLOSED)).forEach {
            // CONNECTING's entry action then stops any scan, closes the old GATT and reconnects to
            // the stored address.
            stateMachine.transitOnEvent(it, CONNECTING, BLE_DISCONNECTED)
        }

    }

    fun scanDevices(){
        Log.d(TAG, "scanDevices()")
        // The first argument names INIT as the source state. The scan itself is started by the
        // DISCOVERING_DEVICES entry action.
        stateMachine.transitIf(INIT, DISCOVERING_DEVICES)
    }

    fun connectDevice(address: String){
        Log.d(TAG, "connectDevice($address)")
        // The address is stored before the transition because CONNECTING's entry action reads it.
        this.address = address.toUpperCase()
        stateMachine.transitIf(DISCOVERED_DEVICES, CONNECTING)
    }

    /**
     * Stops scanning first, then closes the state machine, and only then disconnects and closes
     * the GATT connection.
     */
    fun close(){
        Log.d(TAG, "close()")
        try {
            bluetoothLeScanner?.stopScan(scanCallback)
        } catch (ex: IllegalStateException){
            Log.d(TAG, "Can't stop scanning: ${ex.message}")
        }
        stateMachine.close()
        gatt?.disconnect()
        gatt?.close()
    }


    companion object {
        private const val TAG = "BleTriggerConfiguration"
    }


}
