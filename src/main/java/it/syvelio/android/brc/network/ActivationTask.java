/*
 * Background task that sends an activation request with the device token and activation code
 * through ApiClient, using the short-timeout policy. It records the HTTP status code or the
 * IOException on NetworkTask and returns the ActivationResponse, which the base class then posts
 * as a ResponseEvent.
 */
package it.syvelio.android.brc.network;

import android.support.v4.util.Pair;

import android.content.Context;

import com.appspot.ca_brc.brc.model.ActivationResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ActivationTask extends NetworkTask<Void, Void, ActivationResponse> {

    /**
     * Held weakly so that a pending task does not keep the Context alive; once that context is
     * collected, doInBackground returns null.
     */
    private WeakReference<Context> contextRef;

    private String deviceToken;

    private String activationCode;

    public ActivationTask(Context context, String deviceToken, String activationCode) {
        super(context);
        this.contextRef = new WeakReference<>(context);
        this.deviceToken = deviceToken;
        this.activationCode = activationCode;
    }

    @Override
    protected ActivationResponse doInBackground(Void... voids) {
        Context context = contextRef.get();
        if (context == null) {
            // The context has already been released.
            return null;
        }
        // Stays null when activate throws, so the returned response is null and only the error is
        // reported.
        Pair<Integer, ActivationResponse> result = null;
        try {
            result = ApiClient.activate(context, ApiClient.SHORT_TIMEOUT_SERVICE, deviceToken, activationCode);
            setStatusCode(result.first);
        } catch (IOException e) {
            setError(e);
        }
        ActivationResponse response = null;
        if (result != null) {
            response = result.second;
        }
        return response;
    }
}
