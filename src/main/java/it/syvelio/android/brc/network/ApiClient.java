package it.syvelio.android.brc.network;

import a.b.g.f.j;

import android.content.Context;

import b.c.a.a.b.f;
import b.c.a.a.b.o;
import b.c.a.a.b.q;
import b.c.a.a.e.l;
import b.c.b.a.g;

import com.appspot.ca_brc.brc.model.ActivationResponse;
import com.appspot.ca_brc.brc.model.CheckUpdateResponse;
import com.appspot.ca_brc.brc.model.InstallationData;

import it.syvelio.android.brc.i.ActivationHelper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

class ApiClient {

    static final int SHORT_TIMEOUT_SERVICE = 0;

    static final int LONG_TIMEOUT_SERVICE = 1;

    private static b.b.a.a.a_2 createService(int timeoutType) {
        b.b.a.a.a_2 service;
        if (timeoutType == LONG_TIMEOUT_SERVICE) {
            service = new b.b.a.a.a_2.a_3(new b.c.a.a.b.c0.c_2.a_2().a(),
                    b.c.a.a.c.j.a_2.a(),
                    new LongRetryPolicy())
                    .a_7("it.syvelio.android.brc.lexter.cipherlabrs30")
                    .a();
        } else {
            service = new b.b.a.a.a_2.a_3(new b.c.a.a.b.c0.c_2.a_2().a(),
                    b.c.a.a.c.j.a_2.a(),
                    new ShortRetryPolicy())
                    .a_7("it.syvelio.android.brc.lexter.cipherlabrs30")
                    .a();
        }
        return service;
    }

    static j<Integer, ActivationResponse> activate(Context context,
                                                   int timeoutType,
                                                   String deviceToken,
                                                   String activationCode)
            throws IOException {
        b.b.a.a.a_2.c_2 request =
                createService(timeoutType).a(
                        ActivationHelper.buildActivationRequest(context));
        addBasicAuth(request, deviceToken, activationCode);
        ActivationResponse response = (ActivationResponse) request.c();
        return new j<>(request.f(), response);
    }

    static j<Integer, CheckUpdateResponse> checkUpdate(int timeoutType,
                                                       String serialNumber,
                                                       String packageName)
            throws IOException {
        b.c.a.a.a.e.b_2 request = createService(timeoutType)
            .a(new InstallationData()
                .a(serialNumber)
                .b(packageName)
                .a(17));
        CheckUpdateResponse response = (CheckUpdateResponse) request.c();
        return new j<>(request.f(), response);
    }

    // Sends the login and the hashed password as Basic authentication.
    private static <T extends b.c.a.a.a.e.b_2> T addBasicAuth(T request,
                                                             String login,
                                                             String password) {
        Charset charset = Charset.forName("UTF-8");
        final String passwordHash = g.a().a(password, charset).toString();
        final String credentials = com.google.common.io.a_2.a().a((login + ":" + passwordHash).getBytes(charset));
        request.g().put("Authorization", new ArrayList<String>() {{
            add("Basic " + credentials);
        }});
        return request;
    }

    private static class LongRetryPolicy implements q {

        @Override
        public void a(o request) {
            request.a(60000); // 60 sec = 1 min
            l.a_2 unsuccessfulResponseBackOff = new l.a_2();
            unsuccessfulResponseBackOff.a(1000);
            unsuccessfulResponseBackOff.a(2.0);
            unsuccessfulResponseBackOff.c(120000); // 120 sec = 2 min
            request.a(new b.c.a.a.b.g(unsuccessfulResponseBackOff.a()));
            l.a_2 ioExceptionBackOff = new l.a_2();
            ioExceptionBackOff.a(4000);
            ioExceptionBackOff.a(2.0);
            ioExceptionBackOff.c(120000);
            request.a(new f(ioExceptionBackOff.a()));
        }
    }

    private static class ShortRetryPolicy implements q {

        @Override
        public void a(o request) {
            request.a(30000); // 30 sec
            request.b(3);
            l.a_2 unsuccessfulResponseBackOff = new l.a_2();
            unsuccessfulResponseBackOff.c(10000); // 10 sec
            unsuccessfulResponseBackOff.b(120000); // 120 sec = 2 min
            request.a(new b.c.a.a.b.g(unsuccessfulResponseBackOff.a()));
            l.a_2 ioExceptionBackOff = new l.a_2();
            ioExceptionBackOff.a(2000);
            ioExceptionBackOff.c(10000); // 10 sec
            ioExceptionBackOff.b(120000); // 120 sec = 2 min
            request.a(new f(ioExceptionBackOff.a()));
        }
    }
}
