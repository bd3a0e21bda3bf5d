/*
 * Runs as an accessibility service that turns a hardware trigger key or a Bluetooth trigger into
 * press and release commands for the reader, and pastes each barcode it receives into the focused
 * input field through the clipboard. onCreate reads activation, trigger key code and Bluetooth
 * trigger settings from shared preferences, starts the ReaderController and listens to it.
 * ConfigReceiver rewrites those same fields while the service runs, and connectBluetooth rebuilds
 * the Bluetooth session from them. onDestroy removes the listener, stops the controller and closes
 * the session.
 */
package it.syvelio.android.brc.service

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.preference.PreferenceManager
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import it.syvelio.android.brc.ble.BleContext
import it.syvelio.android.brc.lexter.cipherlabrs30.R
import it.syvelio.android.brc.reader.ReaderController
import it.syvelio.android.brc.i.ActivationHelper
import it.syvelio.android.brc.i.AudioRouter
import it.syvelio.android.brc.preference.BluetoothTriggerPreference

class ReaderService : AccessibilityService(), ReaderController.ReaderListener {

    private val configReceiver = ConfigReceiver()
    private var clipboardManager: ClipboardManager? = null
    /**
     * Set only on pre-Lollipop devices and read only by onDataReceived; newer devices query input
     * focus there instead.
     */
    private var sourceNode: AccessibilityNodeInfo? = null

    private var readerController: ReaderController? = null
    /**
     * Stays null until onCreate; onKeyEvent dereferences it with !!, so key events must not arrive
     * before onCreate has run.
     */
    private var activated: Boolean? = null
    private var triggerKeyCode: Int? = null
    /**
     * Holds a MAC string and two byte arrays; connectBluetooth opens a session only when all three
     * are non-null.
     */
    private var triggerConfig: Triple<String, ByteArray, ByteArray>? = null
    private var bluetoothSession: BleContext? = null

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // On pre-Lollipop devices the focused node is tracked here to paste into later
        if (event.eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            sourceNode = event.source
    }

    override fun onCreate() {
        super.onCreate()
        if (resources.getBoolean(R.bool.reader_reroute_audio))
            AudioRouter.reroute(this)
        // Registering as listener is what routes scanned barcodes to onDataReceived; onDestroy
        // removes the listener before calling stop.
        readerController = ReaderController.getInstance(this).apply {
            start(this@ReaderService)
            addListener(this@ReaderService)
        }
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        activated = ActivationHelper.isActivated(
                this,
                sp.getString(getString(R.string.pref_key_activation_string), null),
                true
        )
        // Falls back to the integer resource default when no calibrated key code has been saved.
        triggerKeyCode = sp.getInt(getString(R.string.pref_key_trigger_calibration), resources.getInteger(R.integer.pref_default_value_trigger_calibration))
        triggerConfig = BluetoothTriggerPreference.parseValue(sp.getString(getString(R.string.pref_key_trigger_bluetooth), null))
        // Must run after triggerConfig is parsed, since connectBluetooth reads only that field.
        connectBluetooth()
        ConfigurationBroadcastReceiver.registerActionReceiver(this, configReceiver, true, true, true)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(configReceiver)
        readerController!!.removeListener(this)
        readerController!!.stop(this)
        bluetoothSession?.close()
        bluetoothSession = null
        super.onDestroy()
    }

    override fun onInterrupt() {
        readerController!!.sendReleaseButton(this)
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        if (activated!!) {
            val keyCode = event.keyCode
            if (keyCode == triggerKeyCode) {
                // Ignoring repeats means holding the key sends a single press; the matching
                // release is sent on ACTION_UP.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    if (resources.getBoolean(R.bool.reader_reroute_audio))
                        AudioRouter.reroute(this)
                    readerController!!.sendPressButton(this)
                } else if (event.action == KeyEvent.ACTION_UP) {
                    readerController!!.sendReleaseButton(this)
                }
            }
        }

        // The key event is never consumed, so the foreground app still receives the trigger key.
        return false
    }

    override fun onDataReceived(barcode: CharSequence) {
        val clip = ClipData.newPlainText(barcode, barcode)
        if (clipboardManager == null)
            clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager!!.setPrimaryClip(clip)
        val node: AccessibilityNodeInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
        else
            sourceNode
        // With no focused node, the barcode is left only on the clipboard.
        node?.performAction(AccessibilityNodeInfo.ACTION_PASTE)
    }

    private inner class ConfigReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ConfigurationBroadcastReceiver.isActivationStringAction(intent)) {
                activated = ActivationHelper.isActivated(context, ConfigurationBroadcastReceiver.getActivationString(intent), true)
            } else if (ConfigurationBroadcastReceiver.isKeycodeAction(intent)) {
                triggerKeyCode = ConfigurationBroadcastReceiver.getKeycode(intent, resources.getInteger(R.integer.pref_default_value_trigger_calibration))
            } else if (ConfigurationBroadcastReceiver.isBluetoothTriggerAction(intent)) {
                // The triple is built straight from the intent extras rather than parsed, then the
                // session is rebuilt to match.
                triggerConfig = Triple(
                        ConfigurationBroadcastReceiver.getBluetoothMac(intent),
                        ConfigurationBroadcastReceiver.getBluetoothBvi(intent),
                        ConfigurationBroadcastReceiver.getMaskedBluetoothBvp(intent)
                )
                connectBluetooth()
            }
        }
    }

    private fun connectBluetooth() {
        val mac = triggerConfig?.first
        val bvi = triggerConfig?.second
        val bvp = triggerConfig?.third
        if (mac != null && bvi != null && bvp != null) {
            // A session for the same address is reused. With no session, null differs from the
            // MAC, so a new one is created. A changed MAC, for example from A to B, closes the A
            // session first.
            if (bluetoothSession?.getAddress() != mac) {
                bluetoothSession?.close()
                bluetoothSession = null
            }

            if (bluetoothSession == null)
                // The first callback sends a release and the second sends a press to the reader;
                // connect is called on both new and reused sessions.
                bluetoothSession = BleContext(this, mac, bvi, bvp, { readerController?.sendReleaseButton(this) }, { readerController?.sendPressButton(this) })
            bluetoothSession?.connect()
        } else {
            // Any missing part of the trigger config closes and drops the current session.
            bluetoothSession?.close()
            bluetoothSession = null
        }
    }
}
