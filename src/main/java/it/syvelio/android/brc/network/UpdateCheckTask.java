package it.syvelio.android.brc.network;

import a.b.g.f.j;

import android.content.Context;

import com.appspot.ca_brc.brc.model.CheckUpdateResponse;

import it.syvelio.android.brc.i.ActivationHelper;

import java.io.IOException;

public class UpdateCheckTask extends NetworkTask<Void, Void, CheckUpdateResponse> {

    private String packageName;

    private String serialNumber;

    public UpdateCheckTask(Context context) {
        super(context);
        packageName = context.getPackageName();
        serialNumber = ActivationHelper.getSerialNumber(context);
    }

    @Override
    protected CheckUpdateResponse doInBackground(Void... voids) {
        j<Integer, CheckUpdateResponse> result = null;
        try {
            result = ApiClient.checkUpdate(ApiClient.LONG_TIMEOUT_SERVICE, serialNumber, packageName);
            setStatusCode(result.a_5);
        } catch (IOException e) {
            setError(e);
        }
        CheckUpdateResponse response = null;
        if (result != null) {
            response = result.b;
        }
        return response;
    }
}
