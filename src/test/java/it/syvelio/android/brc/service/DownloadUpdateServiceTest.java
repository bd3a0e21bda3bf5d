/*
 * Tests DownloadUpdateService with DownloadManager. A download that completes successfully
 * launches the package installer through a content URI, and the service stops itself. A failed
 * download deletes the APK file, and a URL with a refused scheme is never enqueued. The helpers
 * start the service by hand, then act as DownloadManager by setting a request's status and
 * broadcasting its completion.
 */
package it.syvelio.android.brc.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadUpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    /**
     * startDownload only records a started-service intent, so the helper builds, creates and
     * starts that service itself and returns it.
     */
    private DownloadUpdateService start(String url) {
        DownloadUpdateService.startDownload(app, url);
        return Robolectric.buildService(DownloadUpdateService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    /**
     * Marks the newest request with the given status, broadcasts ACTION_DOWNLOAD_COMPLETE with its
     * id, and idles the main looper so the service's receiver runs.
     */
    private void complete(DownloadUpdateService service, int status) {
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(lastId());
        shadowOf(request).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lastId()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks ids up from 1 until a request is missing. With requests 1 and 2 it returns 2; with
     * none, id stays 0, no request exists at 0, and it returns -1.
     */
    private long lastId() {
        long id = 0;
        while (shadowOf(downloadManager).getRequest(id + 1) != null) id++;
        return shadowOf(downloadManager).getRequest(id) != null ? id : -1;
    }

    @Test
    public void aSuccessfulDownloadIsInstalled() {
        DownloadUpdateService service = start("http://localhost/updates/brc-18.apk");
        complete(service, DownloadManager.STATUS_SUCCESSFUL);

        // Success opens ACTION_INSTALL_PACKAGE on a content URI from the app's file provider
        // rather than a file path.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("it.syvelio.android.brc.lexter.cipherlabrs30.fileprovider", install.getData().getAuthority());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFailedDownloadIsDeletedAndARefusedUrlNotEnqueued() throws Exception {
        DownloadUpdateService service = start("http://localhost/updates/brc-18.apk");
        // The file is created beforehand so the test can see that a failure deletes it.
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "BRCReader.apk");
        assertTrue(apk.createNewFile());
        complete(service, DownloadManager.STATUS_FAILED);

        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // An ftp URL must not add a request; the count before and after stays the same.
        int requests = shadowOf(downloadManager).getRequestCount();
        start("ftp://localhost/brc-18.apk");
        assertEquals(requests, shadowOf(downloadManager).getRequestCount());
    }
}
