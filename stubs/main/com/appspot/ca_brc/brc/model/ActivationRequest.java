// Stand-in for the client library of the maker's activation and update server, which no registry
// serves; written from this project's calls, on the served google-api-client.
package com.appspot.ca_brc.brc.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ActivationRequest extends GenericJson {

    @Key
    private String serialNumber;

    @Key
    private String packageName;

    public ActivationRequest setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public ActivationRequest setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }
}
