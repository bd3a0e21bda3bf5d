/*
 * Relays BLE scan callbacks by handing results to the injected onResults function first and then
 * broadcasting a BLE_SCAN_RESULTS event without payload. A receiver of that event can therefore
 * rely on the results having already been delivered. Null or empty results produce neither call,
 * and a scan failure becomes BLE_SCAN_FAILED, with its error code only logged.
 */
package it.syvelio.android.brc.ble;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import it.syvelio.android.brc.ble.model.BleEvent;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class BleScanCallback extends ScanCallback {

    private static final String TAG = "BleScanCallback";

    private final BleStateManager stateManager;
    private final Function1<? super List<ScanResult>, Unit> onResults;

    public BleScanCallback(
            BleStateManager bleStateManager,
            Function1<? super List<ScanResult>, Unit> onResults
    ) {
        stateManager = bleStateManager;
        this.onResults = onResults;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        Log.d(TAG, "onBatchScanResults: results=" + results);
        if (results != null && !results.isEmpty()) {
            onResults.invoke(results);
            stateManager.broadcastEvent(BleEvent.BLE_SCAN_RESULTS, null, null);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        Log.d(TAG, "onScanFailed: errorCode=" + errorCode);
        stateManager.broadcastEvent(BleEvent.BLE_SCAN_FAILED, null, null);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        Log.d(TAG, "onScanResult: result=" + result);
        if (result != null) {
            // A single result is wrapped in a one-element list, so batch and single deliveries
            // reach onResults in the same shape.
            onResults.invoke(Arrays.asList(result));
            stateManager.broadcastEvent(BleEvent.BLE_SCAN_RESULTS, null, null);
        }
    }
}
