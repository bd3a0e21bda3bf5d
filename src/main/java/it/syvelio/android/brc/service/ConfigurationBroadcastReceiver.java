/*
 * Sends configuration updates (activation string, key code, Bluetooth trigger data) as app-wide
 * broadcasts and relays them into an in-process LocalBroadcastManager. The static send methods put
 * the payload in extras and limit delivery to this package. When an instance of this class
 * receives one of those broadcasts, onReceive forwards it unchanged to LocalBroadcastManager.
 * Components that called registerActionReceiver get it there, and read it with the is*Action
 * checks and get* accessors. Those accessors share the extra keys, so a sender and a reader must
 * use the matching pair.
 */
package it.syvelio.android.brc.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class ConfigurationBroadcastReceiver extends BroadcastReceiver {

    /**
     * The action strings serve as the broadcast actions, the filter entries in
     * registerActionReceiver and the values the is*Action checks compare against, so all three
     * stay in step.
     */
    private static final String ACTION_ACTIVATION = "it.syvelio.android.brc.ACTION_UPDATE_ACTIVATION_STRING";
    private static final String ACTION_KEYCODE = "it.syvelio.android.brc.ACTION_UPDATE_KEYCODE";
    private static final String ACTION_BLUETOOTH_TRIGGER = "it.syvelio.android.brc.ACTION_UPDATE_BLUETOOTH_TRIGGER";

    /**
     * Private extra keys: only the send and get methods here write and read them, so callers never
     * handle the keys directly.
     */
    private static final String EXTRA_ACTIVATION_STRING = "e_acs";
    private static final String EXTRA_KEYCODE = "e_kcd";
    private static final String EXTRA_BLUETOOTH_MAC = "e_btmac";
    private static final String EXTRA_BLUETOOTH_BVI = "e_btbvi";
    private static final String EXTRA_MASKED_BLUETOOTH_BVP = "e_mbtbvp";

    public static void sendActivationString(Context ctx, String activationString) {
        Intent broadcastIntent = new Intent(ACTION_ACTIVATION);
        broadcastIntent.putExtra(EXTRA_ACTIVATION_STRING, activationString);
        // Setting the package limits delivery to receivers inside this app.
        broadcastIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(broadcastIntent);
    }

    public static void sendKeycode(Context ctx, int keycode) {
        Intent broadcastIntent = new Intent(ACTION_KEYCODE);
        broadcastIntent.putExtra(EXTRA_KEYCODE, keycode);
        broadcastIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(broadcastIntent);
    }

    /**
     * Both byte arrays are stored as extras as given, and getBluetoothBvi and
     * getMaskedBluetoothBvp read them back.
     */
    public static void sendBluetoothTrigger(Context ctx, String bluetoothMac, byte[] bluetoothBvi, byte[] maskedBluetoothBvp) {
        Intent broadcastIntent = new Intent(ACTION_BLUETOOTH_TRIGGER);
        broadcastIntent.putExtra(EXTRA_BLUETOOTH_MAC, bluetoothMac);
        broadcastIntent.putExtra(EXTRA_BLUETOOTH_BVI, bluetoothBvi);
        broadcastIntent.putExtra(EXTRA_MASKED_BLUETOOTH_BVP, maskedBluetoothBvp);
        broadcastIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null when the intent has no activation extra.
     */
    public static String getActivationString(Intent intent) {
        return intent.getStringExtra(EXTRA_ACTIVATION_STRING);
    }

    /**
     * When the extra is missing, defaultKeycode comes back, so callers choose the fallback.
     */
    public static int getKeycode(Intent intent, int defaultKeycode) {
        return intent.getIntExtra(EXTRA_KEYCODE, defaultKeycode);
    }

    public static String getBluetoothMac(Intent intent) {
        return intent.getStringExtra(EXTRA_BLUETOOTH_MAC);
    }

    public static byte[] getBluetoothBvi(Intent intent) {
        return intent.getByteArrayExtra(EXTRA_BLUETOOTH_BVI);
    }

    public static byte[] getMaskedBluetoothBvp(Intent intent) {
        return intent.getByteArrayExtra(EXTRA_MASKED_BLUETOOTH_BVP);
    }

    /**
     * Compares the constant to the action, so a null action gives false.
     */
    public static boolean isActivationStringAction(Intent intent) {
        return ACTION_ACTIVATION.equals(intent.getAction());
    }

    public static boolean isKeycodeAction(Intent intent) {
        return ACTION_KEYCODE.equals(intent.getAction());
    }

    public static boolean isBluetoothTriggerAction(Intent intent) {
        return ACTION_BLUETOOTH_TRIGGER.equals(intent.getAction());
    }

    /**
     * Registers with LocalBroadcastManager, not the Context, so the receiver sees these actions
     * once onReceive below has relayed them. With all three flags false the filter holds no
     * actions and matches nothing.
     */
    public static void registerActionReceiver(Context ctx, BroadcastReceiver receiver,
                                              boolean receiveActivation, boolean receiveKeycode, boolean receiveBluetoothTrigger) {
        final IntentFilter intentFilter = new IntentFilter();
        if (receiveActivation) intentFilter.addAction(ACTION_ACTIVATION);
        if (receiveKeycode) intentFilter.addAction(ACTION_KEYCODE);
        if (receiveBluetoothTrigger) intentFilter.addAction(ACTION_BLUETOOTH_TRIGGER);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onReceive(Context inCtx, Intent inIntent) {
        // Forwards the intent unchanged, so extras and action survive for the get* and is*Action
        // helpers.
        LocalBroadcastManager.getInstance(inCtx).sendBroadcast(inIntent);
    }
}
