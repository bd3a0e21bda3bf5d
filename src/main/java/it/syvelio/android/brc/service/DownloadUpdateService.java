/*
 * Downloads an APK from a given URL through DownloadManager and offers it for installation when it
 * finishes. startDownload passes the URL to onStartCommand. That method builds a fixed file path
 * in the app's external downloads folder, clears any old file there, enqueues the request and
 * registers a DownloadCompleteReceiver tied to that download id. The receiver checks the final
 * status. On success it launches the installer, and on failure it deletes the file. In every case
 * where the id matches, it then closes the cursor, unregisters itself and stops the service.
 */
package it.syvelio.android.brc.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.util.Log;

import it.syvelio.android.brc.lexter.cipherlabrs30.R;

import java.io.File;

public class DownloadUpdateService extends Service {

    private static final String LOG_TAG = "DownloadUpdateService";
    private static final String EXTRA_URL = "e_url";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart may deliver a null intent, and then nothing is downloaded.
        if (intent != null) {
            final DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            final String fileName = buildApkFileName(this);
            // The path depends only on the app name, so each run reuses the same file.
            final File apkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);
            final Uri file = Uri.parse("file://" + apkFile.getPath());

            // Read the download url from the intent
            final Uri url = Uri.parse(intent.getStringExtra(EXTRA_URL));

            // Removes the file from an earlier run before the new download writes to the same
            // path.
            deleteFile(apkFile);

            final DownloadManager.Request dmRequest;
            try {
                // The Request constructor throws IllegalArgumentException for a URI scheme other
                // than http or https. The start is then logged and abandoned, with no receiver
                // registered.
                dmRequest = new DownloadManager.Request(url);
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
                return Service.START_STICKY;
            }
            dmRequest.setTitle(fileName)
                    .setDescription(getString(R.string.lbl_update_package, getString(R.string.app_name)))
                    .setDestinationUri(file)
                    .setMimeType("application/vnd.android.package-archive");

            // Enqueue the request and get its id
            final long downloadId = downloadManager.enqueue(dmRequest);

            // Register download complete receiver
            registerReceiver(new DownloadCompleteReceiver(apkFile, downloadId),
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        return Service.START_STICKY;
    }

    public static void startDownload(Context context, String url) {
        Intent downloadIntent = new Intent(context, DownloadUpdateService.class);
        downloadIntent.putExtra(EXTRA_URL, url);
        context.startService(downloadIntent);
    }

    private static void deleteFile(File f) {
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Strips whitespace, then replaces every other character outside letters, digits, underscore,
     * dot and dash. For example "Brc (Test)" becomes "Brc(Test)", then "Brc_Test_", then
     * "Brc_Test_.apk".
     */
    private static String buildApkFileName(Context ctx) {
        return ctx.getString(R.string.app_name)
                .replaceAll("\\s+", "")
                .replaceAll("[^a-zA-Z0-9_.-]", "_")
                .concat(".apk");
    }

    private class DownloadCompleteReceiver extends BroadcastReceiver {

        private final File file;
        private final long downloadId;

        public DownloadCompleteReceiver(File file, long downloadId) {
            this.file = file;
            this.downloadId = downloadId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
            //check if the broadcast message is for our download request
            final long completedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadManager != null && downloadId == completedDownloadId) {
                Cursor cur = downloadManager.query(new DownloadManager.Query().setFilterById(completedDownloadId));
                if (cur.moveToFirst()) {
                    final int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // Statuses other than success and failure fall through without action, but the
                    // cleanup below still runs.
                    switch (cur.getInt(columnIndex)) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            Intent install;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                final Uri fileUri = FileProvider.getUriForFile(context, "it.syvelio.android.brc.lexter.cipherlabrs30.fileprovider", file);

                                install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                                        .setData(fileUri)
                                        .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                install = new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            try {
                                context.startActivity(install);
                            } catch (ActivityNotFoundException e) {
                                Log.e(LOG_TAG, e.getMessage(), e);
                            }
                            break;
                        case DownloadManager.STATUS_FAILED:
                            deleteFile(file);
                            break;
                    }
                } else {
                    // An empty result means the download record is gone, so the partial file is
                    // deleted.
                    deleteFile(file);
                }
                cur.close();
                // Unregistering here keeps a later completion broadcast from reaching this
                // receiver again.
                context.unregisterReceiver(this);
                stopSelf();
            }
        }
    }
}
