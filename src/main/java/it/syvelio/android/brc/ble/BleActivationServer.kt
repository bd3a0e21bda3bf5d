/*
 * Runs a Bluetooth LE GATT peripheral that serves an activation token for reading and collects a
 * license written to it in chunks. start must run first. It turns the token into JSON bytes,
 * builds a service with a readable token characteristic and a writable license characteristic, and
 * opens the GATT server. It also prepares the advertising settings and data that startAdvertising
 * later uses. Read requests are answered from the token bytes. Written chunks build up until they
 * end with the marker, and the text is then handed to MacListener.onAddress. stop ends advertising
 * and closes the server.
 */
package it.syvelio.android.brc.ble

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import com.google.gson.Gson
import it.syvelio.android.brc.i.ActivationHelper
import it.syvelio.android.brc.common.bluetooth.model.BleUuid
import java.nio.charset.Charset
import java.util.HashSet

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BleActivationServer(private val licenseCallback: MacListener) {

    private lateinit var bluetoothManager: BluetoothManager
    private var bluetoothAdapter: BluetoothAdapter? = null
    private lateinit var gattService: BluetoothGattService
    private lateinit var advSettings: AdvertiseSettings
    private lateinit var advData: AdvertiseData
    private lateinit var advertiser: BluetoothLeAdvertiser
    private var gattServer: BluetoothGattServer? = null

    /**
     * Assigned in start before the GATT server is opened, so every read request finds it set.
     */
    private lateinit var activationToken: ByteArray
    /**
     * Collects license chunks across write requests; null means no license is pending.
     */
    private var license: ByteArray? = null
    /**
     * Trailing bytes that mark the end of a written license.
     */
    private val marker = "==".toByteArray()

    private val advertiseCallback = StartFailureCallback()
    private val gattCallback: BluetoothGattServerCallback = object : BluetoothGattServerCallback() {

        override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) {
            if (BleUuid.CA_ACTIVATION_CHARACTERISTIC_TOKEN.uuid == characteristic.uuid) {
                // Long values are read by repeated requests with growing offsets. For a 50-byte
                // token and offset 22, the response holds the last 28 bytes, and an offset at or
                // past the end gives an empty value.
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, activationToken.sliceArray(offset until activationToken.size))
            } else {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null)
            }
        }

        override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
            if (BleUuid.CA_ACTIVATION_CHARACTERISTIC_LICENSE.uuid == characteristic.uuid) {
                // The first chunk starts the buffer and later chunks are appended in the order
                // they arrive.
                license = license?.plus(value) ?: value
                license?.let {
                    // The license is complete once the received bytes end with the marker
                    var endsWithMarker = it.size >= marker.size
                    for (index in marker.indices) {
                        if (!endsWithMarker) break
                        if (it[it.size - marker.size + index] != marker[index]) {
                            endsWithMarker = false
                            break
                        }
                    }
                    if (endsWithMarker) {
                        // Kotlin decodes the bytes as UTF-8, and the string still carries the
                        // trailing marker.
                        licenseCallback.onAddress(String(it))
                        // Clearing the buffer makes the next write begin a new license.
                        license = null
                    }
                }
                // A response is sent only when the client asked for one.
                if (responseNeeded)
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
            } else {
                if (responseNeeded)
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null)
            }
        }
    }

    fun stop() {
        advertiser.stopAdvertising(advertiseCallback)
        gattServer?.close()
    }

    fun start(context: Context) {
        val devices: MutableSet<BluetoothDevice> = HashSet()

        bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter

        // Without an adapter nothing else is set up, and gattServer stays null.
        if (bluetoothAdapter == null) return

        val activationToken = ActivationHelper.getActivationToken(context)
        // The token object is serialized with Gson, and readers receive this JSON text as UTF-8
        // bytes.
        val token = Gson().toJson(activationToken)
        this.activationToken = token.toByteArray(Charset.forName("UTF-8"))

        gattService = BluetoothGattService(BleUuid.CA_ACTIVATION_SERVICE.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)

        gattService.addCharacteristic(BluetoothGattCharacteristic(
                BleUuid.CA_ACTIVATION_CHARACTERISTIC_TOKEN.uuid,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ
        ))

        gattService.addCharacteristic(BluetoothGattCharacteristic(
                BleUuid.CA_ACTIVATION_CHARACTERISTIC_LICENSE.uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
        ))

        gattServer = bluetoothManager.openGattServer(context, gattCallback)
        // The service is added only after both characteristics are attached to it.
        gattServer!!.addService(gattService)

        advSettings = AdvertiseSettings.Builder()
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0)
                .build()

        advData = AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid(BleUuid.CA_ACTIVATION_SERVICE.uuid))
                .setIncludeDeviceName(true)
                .setIncludeTxPowerLevel(true)
                .build()
    }

    fun startAdvertising() {
        // This depends on start having found an adapter and built advSettings and advData.
        bluetoothAdapter!!.let {
            // When multiple advertisement is not supported, nothing is advertised and advertiser
            // stays unassigned.
            if (it.isMultipleAdvertisementSupported) {
                advertiser = it.bluetoothLeAdvertiser!!
                advertiser.startAdvertising(advSettings, advData, advertiseCallback)
            }
        }
    }

    class StartFailureCallback internal constructor() : AdvertiseCallback() {

        override fun onStartFailure(errorCode: Int) {
            super.onStartFailure(errorCode)
            Log.e("BleActivationServer", "Not broadcasting: " + errorCode)
            // The first four codes get only the error log above; an already-started advertiser
            // gets a warning, and any other code is logged as unexpected.
            when (errorCode) {
                ADVERTISE_FAILED_DATA_TOO_LARGE, ADVERTISE_FAILED_TOO_MANY_ADVERTISERS, ADVERTISE_FAILED_INTERNAL_ERROR, ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> {
                }
                ADVERTISE_FAILED_ALREADY_STARTED -> Log.w("BleActivationServer", "App was already advertising")
                else -> Log.wtf("BleActivationServer", "Unhandled error: " + errorCode)
            }
        }
    }
}
