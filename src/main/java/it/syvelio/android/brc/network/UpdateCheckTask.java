/*
 * Background check for a newer build. It sends this app's package name and the device serial
 * number from ActivationHelper to ApiClient.checkUpdate with the long-retry policy. The response,
 * status code or IOException goes to NetworkTask for posting.
 */
package it.syvelio.android.brc.network;

import android.support.v4.util.Pair;

import android.content.Context;

import com.appspot.ca_brc.brc.model.CheckUpdateResponse;

import it.syvelio.android.brc.i.ActivationHelper;

import java.io.IOException;

public class UpdateCheckTask extends NetworkTask<Void, Void, CheckUpdateResponse> {

    private String packageName;

    private String serialNumber;

    public UpdateCheckTask(Context context) {
        super(context);
        // Both values are read in the constructor, before the task runs, so doInBackground needs
        // no Context.
        packageName = context.getPackageName();
        serialNumber = ActivationHelper.getSerialNumber(context);
    }

    @Override
    protected CheckUpdateResponse doInBackground(Void... voids) {
        Pair<Integer, CheckUpdateResponse> result = null;
        try {
            result = ApiClient.checkUpdate(ApiClient.LONG_TIMEOUT_SERVICE, serialNumber, packageName);
            setStatusCode(result.first);
        } catch (IOException e) {
            setError(e);
        }
        CheckUpdateResponse response = null;
        if (result != null) {
            response = result.second;
        }
        return response;
    }
}
