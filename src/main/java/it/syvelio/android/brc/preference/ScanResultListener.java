package it.syvelio.android.brc.preference;

import android.bluetooth.le.ScanResult;

/**
 * Receives each Bluetooth LE scan result through onScanResult.
 */
public interface ScanResultListener {

    /**
     * Callback for scan results.
     * @param result
     *     Scan result from a scan response
     */
    void onScanResult(ScanResult result);
}
