/*
 * Abstract scan-reader API with a listener registry. getInstance always returns a
 * BroadcastScanner. Subclasses implement start, stop and the button simulations, and call
 * notifyListeners when data arrives. Listeners are kept in a list guarded by its own lock and are
 * always called on the main looper.
 */
package it.syvelio.android.brc.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public abstract class ReaderController {

    /**
     * Package-private, so only classes in this package can extend it.
     */
    ReaderController() {}

    /**
     * Builds a new instance on every call and does not use the context, so callers must keep the
     * instance they started in order to stop it.
     */
    public static ReaderController getInstance(Context context) {
        return new BroadcastScanner();
    }

    /**
     * Starts receiving scanned data.
     */
    public abstract void start(Context context);

    /**
     * Stops receiving scanned data.
     */
    public abstract void stop(Context context);

    /**
     * Simulates pressing the scan button.
     */
    public abstract void sendPressButton(Context context);

    /**
     * Simulates releasing the scan button.
     */
    public abstract void sendReleaseButton(Context context);

    public interface ReaderListener {

        /**
         * Called on the main thread with the scanned data.
         */
        void onDataReceived(CharSequence data);
    }

    /**
     * Guarded by its own monitor because add and remove may be called from any thread.
     */
    private final ArrayList<ReaderListener> listeners = new ArrayList<>();

    /**
     * Duplicates are allowed: a listener added twice receives each scan twice, and each remove
     * drops one occurrence.
     */
    public void addListener(ReaderListener scannerListener) {
        synchronized (listeners) {
            listeners.add(scannerListener);
        }
    }

    public void removeListener(ReaderListener scannerListener) {
        synchronized (listeners) {
            listeners.remove(scannerListener);
        }
    }

    /**
     * Delivers the data to all listeners on the main thread.
     */
    protected void notifyListeners(final CharSequence data) {
        // Posting to the main looper makes delivery asynchronous, so listeners added or removed
        // between this call and the Runnable change who receives the data.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(
            new Runnable() {
                @Override
                public void run() {
                    // Holding the lock while the callbacks run stops other threads from changing
                    // the list while it is being walked.
                    synchronized (ReaderController.this.listeners) {
                        for (ReaderListener listener : ReaderController.this.listeners) {
                            listener.onDataReceived(data);
                        }
                    }
                }
            });
    }
}
