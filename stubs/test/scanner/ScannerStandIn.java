// Stand-in for the handheld's scanner service (a device, not to be had here). Like the device's
// own service it answers the press and release broadcasts: while pressed, it reads the barcode
// placed in front of it and broadcasts the data. Tests and the start command register it.
package scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ScannerStandIn extends BroadcastReceiver {

    private final Context context;
    private boolean pressed;
    private String barcode;

    private ScannerStandIn(Context context) {
        this.context = context;
    }

    public static ScannerStandIn register(Context context) {
        ScannerStandIn scanner = new ScannerStandIn(context.getApplicationContext());
        IntentFilter filter = new IntentFilter("android.intent.action.FUNC_BUTTON");
        filter.addAction("android.intent.action.FUNC_RELEASE_BUTTON");
        scanner.context.registerReceiver(scanner, filter);
        return scanner;
    }

    /** Puts a barcode in front of the scanner; it is read the next time the scanner is on. */
    public void placeBarcode(String barcode) {
        this.barcode = barcode;
        read();
    }

    public boolean isPressed() {
        return pressed;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        pressed = "android.intent.action.FUNC_BUTTON".equals(intent.getAction());
        read();
    }

    private void read() {
        if (pressed && barcode != null) {
            context.sendBroadcast(new Intent("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP")
                    .putExtra("Decoder_Data", barcode));
            barcode = null;
        }
    }
}
