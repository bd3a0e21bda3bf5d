/*
 * Scanner backend driven by system broadcasts. start registers one receiver for the two data
 * actions, and the Decoder_Data string of each matching broadcast goes to ReaderController's
 * listeners. The press and release methods send broadcasts that act as the scan button.
 */
package it.syvelio.android.brc.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class BroadcastScanner extends ReaderController {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions carry the scanned text in the same extra; if the extra is missing,
            // listeners receive null.
            if ("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP".equals(intent.getAction())
                || "com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA".equals(intent.getAction())) {
                notifyListeners(intent.getStringExtra("Decoder_Data"));
            }
        }
    };

    @Override
    public void start(Context context) {
        // The same receiver is registered twice, once per action; the single unregisterReceiver
        // call in stop removes both registrations.
        context.registerReceiver(receiver, new IntentFilter("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP"));
        context.registerReceiver(receiver, new IntentFilter("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA"));
    }

    @Override
    public void sendReleaseButton(Context context) {
        context.sendBroadcast(new Intent("android.intent.action.FUNC_RELEASE_BUTTON"));
    }

    @Override
    public void stop(Context context) {
        // stop must follow start with the same Context, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        context.unregisterReceiver(receiver);
    }

    @Override
    public void sendPressButton(Context context) {
        context.sendBroadcast(new Intent("android.intent.action.FUNC_BUTTON"));
    }
}
