/*
 * Builds, writes and reads the NDEF messages that carry a Bluetooth trigger configuration and a
 * pairing record. createTriggerMessage packs a configuration record and a pairing record for one
 * MAC address into a message, and writeTag puts that message on a tag, formatting the tag first
 * when it holds no NDEF content yet. On the reading side, dispatchMessages walks every record of
 * every message through dispatchRecord. That method matches each record's MIME type and either
 * hands a parsed record to a NfcRecordListener or starts bonding with the named device. The
 * companion object keeps no state, so its calls need no particular order.
 */
package it.syvelio.android.brc.nfc

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.FormatException
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.os.Build
import android.util.Log
import it.syvelio.android.brc.common.nfc.model.BluetoothPairingRecord
import it.syvelio.android.brc.common.nfc.model.BluetoothTriggerConfigurationNdefRecord
import it.syvelio.android.brc.common.nfc.model.BluetoothTriggerRemoveConfigurationNdefRecord
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * A helper class for NFC utilities.
 */
class NfcHelper {

    /**
     * Receives the records parsed by dispatchRecord; the pairing record is handled inside
     * dispatchRecord and never reaches this listener.
     */
    interface NfcRecordListener {

        fun onTriggerConfig(triggerConfigRecord: BluetoothTriggerConfigurationNdefRecord)

        fun onTriggerRemoveConfig(triggerRemoveConfigRecord: BluetoothTriggerRemoveConfigurationNdefRecord)

    }

    interface TagProvider {

        fun getTag(): Tag

    }

    companion object {

        /**
         * Reports only whether NFC hardware is present, not whether the user has switched it on.
         */
        fun isNfcSupported(context: Context): Boolean {
            return context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
        }

        fun isNfcEnabled(context: Context): Boolean {
            // Without the feature there is no adapter to ask, so this returns false before any
            // adapter lookup.
            if (!isNfcSupported(context)) return false
            // The default adapter is null when the device has no NFC controller, so it is checked
            // before isEnabled is read.
            return NfcAdapter.getDefaultAdapter(context) != null &&
                    NfcAdapter.getDefaultAdapter(context).isEnabled
        }

        /**
         * Writes message to tag in one of two ways: a tag that already exposes Ndef is overwritten
         * in place, while a tag that only offers NdefFormatable is formatted with the message as
         * its first content. Every failure is logged and rethrown to the caller, and a failed
         * write or format closes the connection before rethrowing.
         */
        fun writeTag(message: NdefMessage, tag: Tag) {
            val ndef = Ndef.get(tag)

            if (ndef == null) {
                // NDEF is not supported by this Tag.
                val formatable = NdefFormatable.get(tag)

                // A tag with neither technology cannot hold NDEF data, so the write is refused
                // here.
                if (formatable == null) {
                    val exception =
                        UnsupportedOperationException("This TAG doesn't support NDEF format or the NFC chip doen't support this TAG.")
                    Log.e("NfcHelper", exception.message)
                    throw exception
                }

                try {
                    formatable.connect()
                } catch (e: IOException) {
                    Log.d("NfcHelper", "Can't open TAG", e)
                    throw e
                }

                try {
                    // format both formats the tag and writes the message in one step, so no
                    // separate write follows.
                    formatable.format(message)
                    Log.d("NfcHelper", "TAG formatted and written")
                } catch (e: IOException) {
                    Log.e("NfcHelper", "Can't format or write TAG", e)
                    formatable.close()
                    throw e
                } catch (e: FormatException) {
                    Log.e("NfcHelper", "NDEF message malformed", e)
                    formatable.close()
                    throw e
                }

                // Reached only after a successful format; the error paths above close the
                // connection themselves.
                try {
                    formatable.close()
                } catch (e: IOException) {
                    Log.d("NfcHelper", "Can't close TAG", e)
                    throw e
                }
            } else {
                // If the tag has already been formatted to perform as an NDEF
                // tag, then we can write to it using the following:
                try {
                    ndef.connect()
                } catch (e: IOException) {
                    Log.d("NfcHelper", "Can't open TAG", e)
                    throw e
                }
                try {
                    // Replaces the whole NDEF message already stored on the tag.
                    ndef.writeNdefMessage(message)
                    Log.d("NfcHelper", "TAG written")
                } catch (e: IOException) {
                    Log.e("NfcHelper", "Can't write TAG", e)
                    ndef.close()
                    throw e
                } catch (e: FormatException) {
                    Log.e("NfcHelper", "NDEF message malformed", e)
                    ndef.close()
                    throw e
                }
                try {
                    ndef.close()
                } catch (e: IOException) {
                    Log.d("NfcHelper", "Can't close TAG", e)
                    throw e
                }
            }
        }

        /**
         * The configuration record always comes first and the pairing record second, and both
         * carry the same deviceMac; idleVal and pressedVal go to the configuration record
         * unchanged.
         */
        fun createTriggerMessage(
            deviceMac: String,
            idleVal: ByteArray,
            pressedVal: ByteArray
        ): NdefMessage {
            return NdefMessage(
                arrayOf(
                    createTriggerConfigRecord(BluetoothTriggerConfigurationNdefRecord(deviceMac, idleVal, pressedVal)),
                    createPairingRecord(BluetoothPairingRecord(deviceMac))
                )
            )
        }

        /**
         * Records are dispatched in message order and then record order within each message; an
         * empty array or a message without records produces no callback.
         */
        fun dispatchMessages(context: Context, messages: Array<NdefMessage>, callbacks: NfcRecordListener) {
            messages.forEach { message ->
                message.records.forEach { record ->
                    dispatchRecord(context, record, callbacks)
                }
            }
        }

        fun dispatchRecord(context: Context, r: NdefRecord, callbacks: NfcRecordListener) {
            // The type bytes are decoded as US-ASCII, matching how the create methods encode
            // MEDIATYPE, so they can be compared with the MEDIATYPE constants.
            val recordType = try {
                String(r.type, Charset.forName("US-ASCII"))
            } catch (e: UnsupportedEncodingException) {
                return
            }

            when (recordType) {
                BluetoothTriggerConfigurationNdefRecord.MEDIATYPE ->
                    callbacks.onTriggerConfig(BluetoothTriggerConfigurationNdefRecord.fromBytes(r.payload))
                // The payload of a remove record is not read; a fresh instance is passed to the
                // listener.
                BluetoothTriggerRemoveConfigurationNdefRecord.MEDIATYPE ->
                    callbacks.onTriggerRemoveConfig(BluetoothTriggerRemoveConfigurationNdefRecord())
                // A pairing record is not forwarded. On KitKat and later, where createBond is
                // public API, it asks the Bluetooth adapter to bond with the MAC from the payload;
                // on older versions the record is skipped without a log.
                BluetoothPairingRecord.MEDIATYPE ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        val record = BluetoothPairingRecord.fromBytes(r.payload)
                        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                        manager.adapter.getRemoteDevice(record.deviceMac).createBond()
                    }
                else -> {
                    // Unknown types are logged and skipped, and the return leaves only this call,
                    // so dispatchMessages goes on with the next record.
                    Log.w("NfcHelper", "Unhandled record type: $recordType")
                    return
                }
            }
        }

        /**
         * Builds a MIME media record whose type is MEDIATYPE in US-ASCII and whose payload is the
         * record's bytes, with no id.
         */
        private fun createTriggerConfigRecord(record: BluetoothTriggerConfigurationNdefRecord): NdefRecord {
            return NdefRecord(
                NdefRecord.TNF_MIME_MEDIA,
                BluetoothTriggerConfigurationNdefRecord.MEDIATYPE.toByteArray(charset = Charset.forName("US-ASCII")),
                null,
                record.toBytes())
        }

        /**
         * Same layout as the configuration record, except that it carries a one-byte id made from
         * the character 'b'.
         */
        private fun createPairingRecord(record: BluetoothPairingRecord): NdefRecord {
            return NdefRecord(
                NdefRecord.TNF_MIME_MEDIA,
                BluetoothPairingRecord.MEDIATYPE.toByteArray(charset = Charset.forName("US-ASCII")),
                byteArrayOf('b'.toByte()),
                record.toBytes())
        }

    }

}
