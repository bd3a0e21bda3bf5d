/*
 * Builds clients for the Brc service and runs its two calls, activate and checkUpdate, returning
 * each response paired with the last HTTP status code. The caller's timeout type picks one of two
 * HttpRequestInitializer policies, which set read timeouts and exponential back-off for
 * unsuccessful responses and for IO exceptions. A new transport and service are built for every
 * call. Activation requests also carry a Basic Authorization header made from the device token and
 * a SHA-256 hash of the activation code.
 */
package it.syvelio.android.brc.network;

import android.support.v4.util.Pair;

import android.content.Context;

import com.appspot.ca_brc.brc.Brc;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import com.appspot.ca_brc.brc.model.ActivationResponse;
import com.appspot.ca_brc.brc.model.CheckUpdateResponse;
import com.appspot.ca_brc.brc.model.InstallationData;

import it.syvelio.android.brc.i.ActivationHelper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

class ApiClient {

    /**
     * Values for the timeoutType argument of the calls below.
     */
    static final int SHORT_TIMEOUT_SERVICE = 0;

    static final int LONG_TIMEOUT_SERVICE = 1;

    private static Brc createService(int timeoutType) {
        Brc service;
        // Any value other than LONG_TIMEOUT_SERVICE, including unknown ones, falls through to the
        // short policy.
        if (timeoutType == LONG_TIMEOUT_SERVICE) {
            service = new Brc.Builder(new NetHttpTransport.Builder().build(),
                    GsonFactory.getDefaultInstance(),
                    new LongRetryPolicy())
                    .setApplicationName("it.syvelio.android.brc.lexter.cipherlabrs30")
                    .build();
        } else {
            service = new Brc.Builder(new NetHttpTransport.Builder().build(),
                    GsonFactory.getDefaultInstance(),
                    new ShortRetryPolicy())
                    .setApplicationName("it.syvelio.android.brc.lexter.cipherlabrs30")
                    .build();
        }
        return service;
    }

    /**
     * The request body comes from ActivationHelper using the context; the token and code are used
     * only for the auth header. An IOException from execute propagates to the caller.
     */
    static Pair<Integer, ActivationResponse> activate(Context context,
                                                   int timeoutType,
                                                   String deviceToken,
                                                   String activationCode)
            throws IOException {
        Brc.Activate request =
                createService(timeoutType).activate(
                        ActivationHelper.buildActivationRequest(context));
        addBasicAuth(request, deviceToken, activationCode);
        ActivationResponse response = (ActivationResponse) request.execute();
        // The status code is read after execute has finished, so it belongs to the last attempt
        // made after any retries.
        return new Pair<>(request.getLastStatusCode(), response);
    }

    static Pair<Integer, CheckUpdateResponse> checkUpdate(int timeoutType,
                                                       String serialNumber,
                                                       String packageName)
            throws IOException {
        // The version code sent is the fixed value 17 rather than a value read from the installed
        // package.
        Brc.CheckUpdate request = createService(timeoutType)
            .checkUpdate(new InstallationData()
                .setSerialNumber(serialNumber)
                .setPackageName(packageName)
                .setVersionCode(17));
        CheckUpdateResponse response = request.execute();
        return new Pair<>(request.getLastStatusCode(), response);
    }

    // Sends the login and the hashed password as Basic authentication.
    private static <T extends AbstractGoogleClientRequest> T addBasicAuth(T request,
                                                             String login,
                                                             String password) {
        Charset charset = Charset.forName("UTF-8");
        // The password is reduced to the lowercase hex of its SHA-256 digest over UTF-8 bytes, so
        // the raw password never goes into the header.
        final String passwordHash = Hashing.sha256().hashString(password, charset).toString();
        // For example, login "abc" and hash h become the Base64 encoding of "abc:h".
        final String credentials = BaseEncoding.base64().encode((login + ":" + passwordHash).getBytes(charset));
        // Header values are stored as a list, and put replaces any Authorization value already on
        // the request.
        request.getRequestHeaders().put("Authorization", new ArrayList<String>() {{
            add("Basic " + credentials);
        }});
        return request;
    }

    /**
     * Policy used for update checks: a one-minute read timeout with patient back-off on failures.
     * The retry count is left at the HttpRequest default.
     */
    private static class LongRetryPolicy implements HttpRequestInitializer {

        @Override
        public void initialize(HttpRequest request) {
            request.setReadTimeout(60000); // 60 sec = 1 min
            ExponentialBackOff.Builder unsuccessfulResponseBackOff = new ExponentialBackOff.Builder();
            unsuccessfulResponseBackOff.setInitialIntervalMillis(1000);
            // The wait doubles each time: 1 s, 2 s, 4 s and so on. At the eighth retry, 128 s
            // would pass the 120 s cap, so every later wait stays at about 120 s, randomized by
            // the builder's default factor.
            unsuccessfulResponseBackOff.setMultiplier(2.0);
            unsuccessfulResponseBackOff.setMaxIntervalMillis(120000); // 120 sec = 2 min
            request.setUnsuccessfulResponseHandler(new HttpBackOffUnsuccessfulResponseHandler(unsuccessfulResponseBackOff.build()));
            ExponentialBackOff.Builder ioExceptionBackOff = new ExponentialBackOff.Builder();
            // IO exceptions start from a longer 4 s wait and double up to the same 120 s cap.
            ioExceptionBackOff.setInitialIntervalMillis(4000);
            ioExceptionBackOff.setMultiplier(2.0);
            ioExceptionBackOff.setMaxIntervalMillis(120000);
            request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(ioExceptionBackOff.build()));
        }
    }

    /**
     * Policy used for activation: a 30-second read timeout and at most 3 retries. The retry count
     * can stop retrying before the 2-minute elapsed limit is reached.
     */
    private static class ShortRetryPolicy implements HttpRequestInitializer {

        @Override
        public void initialize(HttpRequest request) {
            request.setReadTimeout(30000); // 30 sec
            request.setNumberOfRetries(3);
            ExponentialBackOff.Builder unsuccessfulResponseBackOff = new ExponentialBackOff.Builder();
            // The initial interval and multiplier keep the builder defaults; only the per-wait cap
            // and the total time are set.
            unsuccessfulResponseBackOff.setMaxIntervalMillis(10000); // 10 sec
            unsuccessfulResponseBackOff.setMaxElapsedTimeMillis(120000); // 120 sec = 2 min
            request.setUnsuccessfulResponseHandler(new HttpBackOffUnsuccessfulResponseHandler(unsuccessfulResponseBackOff.build()));
            ExponentialBackOff.Builder ioExceptionBackOff = new ExponentialBackOff.Builder();
            // IO failures wait from 2 s, growing by the default multiplier up to 10 s per wait.
            ioExceptionBackOff.setInitialIntervalMillis(2000);
            ioExceptionBackOff.setMaxIntervalMillis(10000); // 10 sec
            ioExceptionBackOff.setMaxElapsedTimeMillis(120000); // 120 sec = 2 min
            request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(ioExceptionBackOff.build()));
        }
    }
}
