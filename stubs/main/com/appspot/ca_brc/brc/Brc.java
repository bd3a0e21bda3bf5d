// Stand-in for the client library of the maker's activation and update server, which no registry
// serves; written from this project's calls, on the served google-api-client. The server's root URL
// comes from the system property brc.rootUrl (default: this machine, port 8080).
package com.appspot.ca_brc.brc;

import com.appspot.ca_brc.brc.model.ActivationRequest;
import com.appspot.ca_brc.brc.model.ActivationResponse;
import com.appspot.ca_brc.brc.model.CheckUpdateResponse;
import com.appspot.ca_brc.brc.model.InstallationData;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

public class Brc extends AbstractGoogleJsonClient {

    public static final String DEFAULT_SERVICE_PATH = "brc/v1/";

    Brc(Builder builder) {
        super(builder);
    }

    public static String rootUrl() {
        return System.getProperty("brc.rootUrl", "http://localhost:8080/");
    }

    public Activate activate(ActivationRequest content) throws IOException {
        Activate request = new Activate(content);
        initialize(request);
        return request;
    }

    public CheckUpdate checkUpdate(InstallationData content) throws IOException {
        CheckUpdate request = new CheckUpdate(content);
        initialize(request);
        return request;
    }

    public class Activate extends AbstractGoogleJsonClientRequest<ActivationResponse> {
        Activate(ActivationRequest content) {
            super(Brc.this, "POST", "activate", content, ActivationResponse.class);
        }
    }

    public class CheckUpdate extends AbstractGoogleJsonClientRequest<CheckUpdateResponse> {
        CheckUpdate(InstallationData content) {
            super(Brc.this, "POST", "checkUpdate", content, CheckUpdateResponse.class);
        }
    }

    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
            super(transport, jsonFactory, rootUrl(), DEFAULT_SERVICE_PATH, initializer, false);
        }

        @Override
        public Builder setApplicationName(String applicationName) {
            return (Builder) super.setApplicationName(applicationName);
        }

        @Override
        public Brc build() {
            return new Brc(this);
        }
    }
}
