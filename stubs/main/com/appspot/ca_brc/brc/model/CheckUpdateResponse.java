// Stand-in for the client library of the maker's activation and update server, which no registry
// serves; written from this project's calls, on the served google-api-client.
package com.appspot.ca_brc.brc.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class CheckUpdateResponse extends GenericJson {

    @Key
    private Integer versionCode;

    @Key
    private String packageUrl;

    public Integer getVersionCode() {
        return versionCode;
    }

    public String getPackageUrl() {
        return packageUrl;
    }
}
