/*
 * Single-method callback that hands an address string to its implementer.
 */
package it.syvelio.android.brc.ble;

public interface MacListener {
    void onAddress(String address);
}
