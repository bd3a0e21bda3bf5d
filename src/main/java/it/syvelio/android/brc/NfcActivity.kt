/*
 * Applies a Bluetooth trigger setting that arrives either as NFC NDEF messages or as an explicit
 * remove request. onResume routes the intent by its action, and NDEF messages go through
 * NfcHelper.dispatchMessages, which calls back into onTriggerConfig or onTriggerRemoveConfig on
 * this activity. Both paths store the encoded trigger in the default shared preferences, then
 * broadcast the same values through ConfigurationBroadcastReceiver. They end with a dialog that
 * cannot be cancelled and finishes the activity.
 */
package it.syvelio.android.brc

import android.content.Context
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.PreferenceManager
import it.syvelio.android.brc.common.nfc.model.BluetoothTriggerConfigurationNdefRecord
import it.syvelio.android.brc.common.nfc.model.BluetoothTriggerRemoveConfigurationNdefRecord
import it.syvelio.android.brc.lexter.cipherlabrs30.R
import it.syvelio.android.brc.nfc.NfcHelper
import it.syvelio.android.brc.preference.BluetoothTriggerPreference
import it.syvelio.android.brc.service.ConfigurationBroadcastReceiver

@Suppress("ProtectedInFinal")
class NfcActivity : AppCompatActivity(), NfcHelper.NfcRecordListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nfc)
    }

    override fun onResume() {
        super.onResume()
        // Any other action, including the null left behind after a previous handling, does nothing
        // beyond showing the layout.
        when (intent.action) {
            ACTION_BT_TRIGGER_REMOVE ->
                removeBluetoothTrigger()
            NfcAdapter.ACTION_NDEF_DISCOVERED ->
                handleNdefMessages(intent)
        }
        // Handled once: coming back to the activity does not repeat it.
        intent.action = null

    }

    private fun handleNdefMessages(intent: Intent) {
        // A missing extra becomes an empty list and entries that are not NdefMessage are dropped,
        // so dispatchMessages always gets a non-null array, possibly empty.
        val messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
                .orEmpty()
                .filterIsInstance<NdefMessage>()
                .toTypedArray()
        // This activity is passed both as context and as listener, so recognised records come back
        // to the two override methods below.
        NfcHelper.dispatchMessages(this, messages, this)
    }

    private fun removeBluetoothTrigger() {
        // Encoding three nulls is the stored form of no trigger, and the same three nulls are
        // broadcast below, so preferences and receivers agree.
        val value = BluetoothTriggerPreference.encodeValue(null, null, null)
        PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit()
                .putString(getString(R.string.pref_key_trigger_bluetooth), value)
                .apply()
        ConfigurationBroadcastReceiver.sendBluetoothTrigger(this, null, null, null)
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.lbl_bluetooth_removed)
        // Because the dialog cannot be cancelled, pressing OK is the only way this path finishes
        // the activity.
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            finish()
        }
        builder.setCancelable(false)
        builder.show()
    }

    override fun onTriggerConfig(message: BluetoothTriggerConfigurationNdefRecord) {
        // The MAC, idle and pressed values are read in the same order for the stored preference
        // and for the broadcast, keeping both in step.
        val value = BluetoothTriggerPreference.encodeValue(message.getDeviceMac(), message.getIdleVal(), message.getPressedVal())
        PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit()
                .putString(getString(R.string.pref_key_trigger_bluetooth), value)
                .apply()
        ConfigurationBroadcastReceiver.sendBluetoothTrigger(this, message.getDeviceMac(), message.getIdleVal(), message.getPressedVal())
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.lbl_bluetooth_configuration_loaded_nfc)
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            finish()
        }
        builder.setCancelable(false)
        builder.show()
    }

    override fun onTriggerRemoveConfig(message: BluetoothTriggerRemoveConfigurationNdefRecord) = removeBluetoothTrigger()

    companion object {
        private const val ACTION_BT_TRIGGER_REMOVE = "it.syvelio.android.brc.ACTION_BT_TRIGGER_REMOVE"

        // This builds the intent that leads onResume into removeBluetoothTrigger; it names this
        // activity and this app's package.
        fun createIntent(context: Context): Intent {
            val intent = Intent(context, NfcActivity::class.java)
            intent.action = ACTION_BT_TRIGGER_REMOVE
            intent.setPackage(context.packageName)
            return intent
        }
    }

}
