/*
 * Runs DownloadTask against a LocalServer and checks where the file lands, what the completion
 * callback receives and how the progress notification is built. The test handler records every
 * posted Runnable so the task's notifier can be pulled out and run by hand. Each task is awaited
 * through AsyncTask.get and then the main looper is idled so main-thread completion work has run
 * before assertions.
 */
package com.brivolix.app.util.download;

import android.app.*;
import android.os.*;
import com.brivolix.app.*;
import com.brivolix.app.act.main.MainAct;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// DownloadTask from a LocalServer, with its progress notification
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private final MyApplication app = AppTestSupport.app();
    /**
     * 5000 bytes with the last set to 7, so a truncated or empty copy fails the byte comparison.
     */
    private final byte[] data = new byte[5000];
    private final List<Object> done = new CopyOnWriteArrayList<>();
    private final List<Runnable> posted = new CopyOnWriteArrayList<>();
    /**
     * Records each message's callback before dispatching it, which is how the notifier Runnable is
     * captured.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message m) {
            posted.add(m.getCallback());
            super.dispatchMessage(m);
        }
    };
    private final File dir = new File(app.getCacheDir(), "dl");
    private final MainAct act = AppTestSupport.startMain();
    private LocalServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        data[4999] = 7;
        server = new LocalServer().serve("/a.bin", "application/octet-stream", data);
        url = server.base() + "/a.bin";
    }

    @After
    public void tearDown() { server.close(); }

    private DownloadTask task(boolean verbose) {
        // The completion callback's first element, the written file, is collected for assertions.
        return new DownloadTask(app, act, handler, verbose, r -> done.add(r[0]));
    }

    private static Object result(AsyncTask t) throws Exception {
        // Waits at most 5 s for the task's boolean result.
        Object ok = t.get(5, TimeUnit.SECONDS);
        AppTestSupport.idle();
        return ok;
    }

    @Test
    public void downloadsIntoDownloadsNamedAfterUrl() throws Exception {
        // Given only a URL, the file is named after its last path segment and written to the
        // public Downloads directory.
        assertEquals(true, result(task(false).execute(url)));
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.bin");
        assertEquals(f.getPath(), ((File) done.get(0)).getPath());
        assertArrayEquals(data, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void verboseNotificationShownThenRemoved() throws Exception {
        // The second and third arguments give the file name and the target directory.
        assertEquals(true, result(task(true).execute(url, "b.bin", dir.getPath())));
        assertEquals(new File(dir, "b.bin").getPath(), ((File) done.get(0)).getPath());
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
        // The notification is cancelled once the download finishes.
        assertEquals(0, nm.size());
        // the task's notifier, as its timer runs it
        DownloadNotification notifier = (DownloadNotification) posted.get(0);
        // Forcing a progress update makes run post a notification using the download layout and
        // app logo.
        notifier.setStatusAndProgress(DownloadTask.NOTIFICATION_PROGRESS_UPDATE, 40);
        notifier.run();
        Notification n = nm.getAllNotifications().get(0);
        assertEquals(act.getResourceId("layout", "app_download_nitification"), n.contentView.getLayoutId());
        assertEquals(act.getResourceId("drawable", "app_logo"), n.icon);
    }

    @Test
    public void nameLeavingDirFailsAndWritesNothing() throws Exception {
        // A name that climbs out of the target directory fails the task, writes nothing next to it
        // and skips the callback.
        assertEquals(false, result(task(true).execute(url, "../x.bin", dir.getPath())));
        assertFalse(new File(app.getCacheDir(), "x.bin").exists());
        assertTrue(done.isEmpty());
    }
}
