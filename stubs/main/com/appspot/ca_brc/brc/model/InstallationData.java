// Stand-in for the client library of the maker's activation and update server, which no registry
// serves; written from this project's calls, on the served google-api-client.
package com.appspot.ca_brc.brc.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class InstallationData extends GenericJson {

    @Key
    private String serialNumber;

    @Key
    private String packageName;

    @Key
    private Integer versionCode;

    public InstallationData setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public InstallationData setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public InstallationData setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
        return this;
    }
}
