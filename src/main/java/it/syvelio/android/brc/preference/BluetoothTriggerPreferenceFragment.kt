/*
 * Runs a preference dialog that binds a Bluetooth LE trigger device and its two button values.
 * Creating the fragment starts a scan through BleTriggerConfiguration, and its callbacks drive the
 * screens: results fill the device list (step 1), tapping a row connects to that device, the first
 * value read becomes the idle value (step 2), and later differing values become the pressed value.
 * Confirming the dialog stores the address and both values in BluetoothTriggerPreference and
 * broadcasts them, or clears the trigger when any of the three is missing. A long press on the
 * progress bar writes the stored configuration to an NFC tag.
 */
package it.syvelio.android.brc.preference

import android.annotation.TargetApi
import android.bluetooth.le.ScanResult
import android.content.Context
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.support.v7.preference.PreferenceDialogFragmentCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import it.syvelio.android.brc.ble.BleTriggerConfiguration
import it.syvelio.android.brc.nfc.NfcHelper
import it.syvelio.android.brc.lexter.cipherlabrs30.R
import it.syvelio.android.brc.service.ConfigurationBroadcastReceiver

/**
 * ScanResult and its rssi/device accessors exist only from API 21, so the whole class is marked
 * for that level.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BluetoothTriggerPreferenceFragment : PreferenceDialogFragmentCompat(), ScanResultListener {

    /**
     * Address already stored in the preference; the NFC writer uses only this one.
     */
    private var macAddress: String? = null
    private var newMacAddress: String? = null

    /**
     * Raw characteristic values for the idle and pressed button states; both must be non-null for
     * the configuration to be saved.
     */
    private var buttonIdleValue: ByteArray? = null
    private var buttonPressedValue: ByteArray? = null

    /**
     * These views, and the three below, are found in onBindDialogView and stay null before it, so
     * early UI updates only change views that are bound.
     */
    private var buttonIdleTextView: TextView? = null
    private var buttonPressedTextView: TextView? = null

    /**
     * Built in onCreate, which runs before onBindDialogView attaches it to the list.
     */
    private lateinit var bleDevicesAdapter: BleDevicesAdapter

    /**
     * Throws ClassCastException if the dialog is opened for any other preference type.
     */
    private val bluetoothPreference: BluetoothTriggerPreference
        get() = super.getPreference() as BluetoothTriggerPreference

    /**
     * Created in onCreate and closed in onDestroy, so every BLE session opened here is released
     * with the fragment.
     */
    private lateinit var bleTriggerConfigurationContext: BleTriggerConfiguration

    private var spinnerLayout: View? = null
    private var step1View: View? = null
    private var step2View: View? = null

    /**
     * Visibility changes are posted to the UI thread because the BLE callbacks also call these;
     * without an activity the change is dropped.
     */
    private fun showSpinner() {
        activity?.runOnUiThread {
            spinnerLayout?.visibility = View.VISIBLE
            step1View?.visibility = View.INVISIBLE
            step2View?.visibility = View.INVISIBLE
        }
    }

    /**
     * Step 1 is the device list; the spinner is removed from layout while step 2 stays hidden.
     */
    private fun showStep1() {
        activity?.runOnUiThread {
            spinnerLayout?.visibility = View.GONE
            step1View?.visibility = View.VISIBLE
            step2View?.visibility = View.INVISIBLE
        }
    }

    /**
     * Step 2 shows the idle and pressed values read from the connected device.
     */
    private fun showStep2() {
        activity?.runOnUiThread {
            spinnerLayout?.visibility = View.GONE
            step1View?.visibility = View.INVISIBLE
            step2View?.visibility = View.VISIBLE
        }
    }

    /**
     * The BLE context is closed before the fragment is torn down, so no callback outlives its
     * views.
     */
    override fun onDestroy() {
        bleTriggerConfigurationContext.close()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val preference = bluetoothPreference

        if (savedInstanceState != null) {
            macAddress = savedInstanceState.getString(KEY_SAVEDINSTANCESTATE_MAC_ADDRESS_CURRENT)
            // newMacAddress is the address tapped in the list (see onScanResult), apart from the
            // stored macAddress.
            newMacAddress = savedInstanceState.getString(KEY_SAVEDINSTANCESTATE_MAC_ADDRESS_NEW)
            buttonIdleValue = savedInstanceState.getByteArray(KEY_SAVEDINSTANCESTATE_BUTTON_IDLE_VALUE)
            buttonPressedValue = savedInstanceState.getByteArray(KEY_SAVEDINSTANCESTATE_BUTTON_PRESSED_VALUE)
        } else {
            val value = preference.value
            macAddress = value.first
            buttonIdleValue = value.second
            buttonPressedValue = value.third
            // On a fresh start no device is picked yet, so confirming without tapping a row takes
            // the disable branch in onDialogClosed and clears the stored trigger.
            newMacAddress = null
        }

        // Context is required here; the fragment is attached by the time onCreate runs.
        bleDevicesAdapter = BleDevicesAdapter(context!!, this)
        // The callbacks map to the flow: scan results sorted strongest first (RSSI -40 before -70)
        // then step 1, first value as idle then step 2, later values as pressed, and the last one
        // closes the dialog.
        bleTriggerConfigurationContext = BleTriggerConfiguration(
            context!!,
            { scanResults -> bleDevicesAdapter.replaceItems(scanResults.sortedByDescending { result -> result.rssi }); showStep1() },
            { bytes -> setButtonIdleValue(bytes); showStep2() },
            this::setButtonPressedValue,
            { dismiss() }
        )
        // The scan starts at creation, so results may arrive before the dialog view is bound.
        bleTriggerConfigurationContext.scanDevices()
        showSpinner()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only non-null values are saved; missing keys read back as null in onCreate.
        macAddress?.let {
            outState.putString(KEY_SAVEDINSTANCESTATE_MAC_ADDRESS_CURRENT, it)
        }
        newMacAddress?.let {
            outState.putString(KEY_SAVEDINSTANCESTATE_MAC_ADDRESS_NEW, it)
        }
        buttonIdleValue?.let {
            outState.putByteArray(KEY_SAVEDINSTANCESTATE_BUTTON_IDLE_VALUE, it)
        }
        buttonPressedValue?.let {
            outState.putByteArray(KEY_SAVEDINSTANCESTATE_BUTTON_PRESSED_VALUE, it)
        }
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        val pref = bluetoothPreference
        if (positiveResult) {
            // All three fields are needed; a device that was tapped but never reported both states
            // falls into the else branch.
            if (newMacAddress != null && buttonIdleValue != null && buttonPressedValue != null) {
                // The preference is changed only if callChangeListener accepts the value, but the
                // broadcast is sent either way.
                if (pref.callChangeListener(newMacAddress)) {
                    pref.setValue(newMacAddress, buttonIdleValue, buttonPressedValue)
                }
                ConfigurationBroadcastReceiver.sendBluetoothTrigger(context!!, newMacAddress, buttonIdleValue, buttonPressedValue)
            } else {
                // Incomplete configuration: the trigger gets disabled
                if (pref.callChangeListener(null)) {
                    pref.setValue(null, null, null)
                }
                // The broadcast carries whatever fields are set, so some or all of them may be
                // null here.
                ConfigurationBroadcastReceiver.sendBluetoothTrigger(context!!, newMacAddress, buttonIdleValue, buttonPressedValue)
                Toast.makeText(context, R.string.lbl_bluetooth_trigger_disabled, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Called by the adapter on every row tap, including repeat taps on the same row, and each one
     * starts a new connection.
     */
    override fun onScanResult(scanResult: ScanResult) {
        newMacAddress = scanResult.device.address
        bleTriggerConfigurationContext.connectDevice(scanResult.device.address)
        showSpinner()
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        // The adapter already exists, so results received before binding show up at once.
        val listView = view.findViewById<ListView>(R.id.bluetoothDevicesListView)
        listView.adapter = bleDevicesAdapter

        buttonIdleTextView = view.findViewById(R.id.buttonIdleValueTextView)
        buttonPressedTextView = view.findViewById(R.id.buttonPressedValueTextView)

        spinnerLayout = view.findViewById(R.id.spinnerLayout)
        step1View = view.findViewById(R.id.step1)
        step2View = view.findViewById(R.id.step2)

        // A long press on the progress bar writes the current configuration to an NFC tag
        view.findViewById<ProgressBar>(R.id.progressBar)?.setOnLongClickListener {
            // A tag is only available when the activity implements NfcHelper.TagProvider; otherwise
            // this is null.
            val tag: Tag? = (activity as? NfcHelper.TagProvider)?.getTag()

            // The tag is written from macAddress, the stored address, not from the newly tapped
            // newMacAddress.
            if (NfcHelper.isNfcEnabled(it.context) && macAddress != null && buttonIdleValue != null && buttonPressedValue != null && tag != null) {
                // The condition above has checked all three for null, which makes the forced
                // unwraps hold.
                val message = NfcHelper.createTriggerMessage(macAddress!!, buttonIdleValue!!, buttonPressedValue!!)
                try {
                    NfcHelper.writeTag(message, tag)
                    Toast.makeText(it.context, "TAG written successfully!", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    Toast.makeText(it.context, "Error while writing TAG!", Toast.LENGTH_LONG).show()
                    Log.d("NFC", e.message)
                }
            } else {
                // Returning false reports the long press as not handled when NFC is off, no tag is
                // present or the configuration is incomplete.
                return@setOnLongClickListener false
            }

            return@setOnLongClickListener true
        }
    }

    /**
     * Stores the value, then posts a hex rendering: bytes 0x01 and 0xAB show as "0x01AB", since
     * %02X prints a negative Byte as its unsigned two-digit form.
     */
    private fun setButtonIdleValue(value: ByteArray) {
        buttonIdleValue = value
        activity?.runOnUiThread {
            buttonIdleTextView?.let {
                it.text = StringBuilder().apply {
                    append("0x")
                    buttonIdleValue?.let { for (byte in it) append(String.format("%02X", byte)) }
                }
            }
        }
    }

    /**
     * A pressed value is accepted only once an idle value exists and differs from it; with idle
     * 0x00, an incoming 0x00 is ignored and 0x01 is stored and shown.
     */
    private fun setButtonPressedValue(value: ByteArray) {
        val idleValue = buttonIdleValue
        if(idleValue != null && !idleValue.contentEquals(value)) {
            buttonPressedValue = value
            activity?.runOnUiThread {
                buttonPressedTextView?.let {
                    it.text = StringBuilder().apply {
                        append("0x")
                        buttonPressedValue?.let { for (byte in it) append(String.format("%02X", byte)) }
                    }
                }
            }
        }
    }

    /**
     * List adapter for scan results that tracks one checked row and reports taps to the fragment.
     */
    private class BleDevicesAdapter(
        private val context: Context,
        private val scanResultSelectedListener: ScanResultListener,
        private val items: ArrayList<ScanResult> = ArrayList(0)
    ) : BaseAdapter() {

        /**
         * Null until the first tap; compared with the bound position to set each row's check mark.
         */
        private var selectedPosition: Int? = null

        /**
         * The row position comes from the tag written in getView, so recycled views report their
         * current position.
         */
        private val itemClickListener = View.OnClickListener { view ->
            val position = view.getTag(R.id.tag_item_position) as Int
            // A full refresh is requested only when the selection moves, to update the check
            // marks.
            val diffPosition = selectedPosition == null || selectedPosition!! != position
            selectedPosition = position
            scanResultSelectedListener.onScanResult(items[position])
            if (diffPosition) {
                notifyDataSetChanged()
            }
        }

        /**
         * Replaces the whole list in place; the list instance passed to the constructor is kept.
         */
        fun replaceItems(items: List<ScanResult>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        /**
         * Ids derive from the device address hash, which hasStableIds relies on to keep ids tied
         * to devices across list replacements.
         */
        override fun getItemId(position: Int): Long = items[position].device.address.hashCode().toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val scanResult = items[position]
            // Recycled row views are reused; a new one is inflated only when none is given.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_device_bluetooth, parent, false)

            // The holder lives in a view tag, so findViewById and the click listener are set up
            // once per inflated view.
            var holder = view.getTag(R.id.tag_view_holder) as ViewHolder?
            if (holder == null) {
                holder = ViewHolder(view, itemClickListener)
                view.setTag(R.id.tag_view_holder, holder)
            }

            // Rewritten on every bind because a recycled view can move to another position.
            view.setTag(R.id.tag_item_position, position)

            holder.checkedTextView.isChecked = selectedPosition == position
            holder.checkedTextView.text = scanResult.device.address

            holder.detailTextView.run {
                val sb = StringBuilder()
                // The device name is optional; without it the detail line shows only the RSSI.
                scanResult.device.name?.let {
                    sb.append(context.getString(R.string.lbl_name, it))
                    sb.append(" - ")
                }
                sb.append(context.getString(R.string.lbl_rssi, scanResult.rssi))

                text = sb
            }

            return view
        }

        override fun isEmpty(): Boolean = items.isEmpty()

        override fun hasStableIds(): Boolean = true

        /**
         * Expects the row layout to provide android.R.id.text1 as a CheckedTextView and
         * android.R.id.text2 as a TextView.
         */
        private class ViewHolder(itemView: View, clickListener: View.OnClickListener) {
            val checkedTextView: CheckedTextView = itemView.findViewById(android.R.id.text1)
            val detailTextView: TextView = itemView.findViewById(android.R.id.text2)

            init {
                itemView.setOnClickListener(clickListener)
            }
        }
    }

    /**
     * Bundle keys for the four fields kept across recreation; a missing key restores null.
     */
    companion object {
        private val KEY_SAVEDINSTANCESTATE_MAC_ADDRESS_CURRENT = "s_macc"
        private val KEY_SAVEDINSTANCESTATE_MAC_ADDRESS_NEW = "s_macn"
        private val KEY_SAVEDINSTANCESTATE_BUTTON_IDLE_VALUE = "s_vidc"
        private val KEY_SAVEDINSTANCESTATE_BUTTON_PRESSED_VALUE = "s_vprc"

        /**
         * Puts the preference key under "key", the argument PreferenceDialogFragmentCompat reads
         * to find its preference, so bluetoothPreference resolves.
         */
        fun newInstance(key: String): BluetoothTriggerPreferenceFragment {
            val fragment = BluetoothTriggerPreferenceFragment()
            val b = Bundle(1)
            fragment.arguments = b
            fragment.arguments?.putString("key", key)
            return fragment
        }
    }
}
