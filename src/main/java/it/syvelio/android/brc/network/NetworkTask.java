/*
 * Base for the app's AsyncTasks that reports each finished call on the default EventBus. During
 * doInBackground, subclasses record either a status code or an exception. onPostExecute then posts
 * these together with the result in a ResponseEvent tagged with the concrete class. A task created
 * while offline shows a toast and is cancelled at once, so it posts a StateChangeEvent instead.
 */
package it.syvelio.android.brc.network;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import it.syvelio.android.brc.event.ResponseEvent;
import it.syvelio.android.brc.event.StateChangeEvent;
import it.syvelio.android.brc.lexter.cipherlabrs30.R;
import it.syvelio.android.brc.util.ConnectivityUtils;

import org.greenrobot.eventbus.EventBus;

public abstract class NetworkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private Exception error;

    /**
     * An Integer, so it stays null when the call failed before any response arrived.
     */
    private Integer statusCode;

    NetworkTask(Context context) {
        if (!ConnectivityUtils.isConnected(context)) {
            Toast.makeText(context, R.string.error_connectivity_problems, Toast.LENGTH_LONG).show();
            // Cancelling here, before execute, means onCancelled runs instead of onPostExecute, so
            // listeners receive the StateChangeEvent.
            cancel(true);
        }
    }

    protected final void setError(Exception error) {
        this.error = error;
    }

    protected final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        EventBus.getDefault().post(new StateChangeEvent(getClass()));
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        EventBus.getDefault().post(new ResponseEvent(getClass(), statusCode, result, error));
    }
}
