/*
 * Tests the download package. One part covers DefaultDownloadManager and DownloadDaemon fetching
 * jobs into memory or to a file, retrying failures and cancelling. The other drives
 * DownloadActivity's dialogs from the manifest, connectivity and free-space checks, through the
 * file prompts and progress, to its result code. Files come from the shared StubServer, or from
 * local HttpServer instances whose handlers refuse, cut short or hold requests before passing them
 * to server.handle. Downloads run on other threads, so tests poll with waitFor and record events
 * in thread-safe lists.
 */
package com.alrono.net.download;

import static com.alrono.dictionary.wnfree.DictionaryLauncher.answerDialog;
import static com.alrono.dictionary.wnfree.DictionaryLauncher.prepareDevice;
import static com.alrono.dictionary.wnfree.DictionaryLauncher.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;

import com.alrono.dictionary.wnfree.DictionaryLauncher;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubhost.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * URL prefix for the stub host's dictionary files. managerFetchesBoth and controller take any
     * prefix, so a test's own server can be used in its place.
     */
    static final String BASE = "http://www.dict-maker.example" + StubServer.DICTIONARY_PATH;
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DictionaryLauncher.stubServer();
    }

    /** Records what a download reports, in order. */
    static class Events implements DownloadListener {
        /**
         * Listener calls arrive on download threads, hence the copy-on-write list and the volatile
         * fields read by the test thread.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();
        volatile byte[] data;
        volatile int downloaded;

        public void downloadCompleted(String id) { events.add("completed " + id); }
        /**
         * An in-memory job hands over its bytes. data keeps the last ones delivered.
         */
        public void downloadCompleted(String id, byte[] bytes) { data = bytes; events.add("completed " + id); }
        public void downloadFailed(String id) { events.add("failed " + id); }
        public void downloadCanceled(String id) { events.add("canceled " + id); }
        /**
         * Keeps total rather than progress. For the streaming .dat job this equals the file's
         * length, as the first test checks.
         */
        public void partialDownload(String id, int progress, int total) { downloaded = total; }
        public void updateFileSize(int size) { }

        /**
         * Polls until at least count completions, failures or cancels are recorded. Progress calls
         * do not count.
         */
        void await(final int count) throws Exception {
            waitFor(new Callable<Boolean>() {
                public Boolean call() { return events.size() >= count; }
            });
        }
    }

    static byte[] served(String name) {
        return server.get(StubServer.DICTIONARY_PATH + name);
    }

    /** A server of the test's own on 127.0.0.1. */
    static HttpServer ownServer(HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port, which address() reads back.
        HttpServer own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        own.createContext("/", handler);
        own.start();
        return own;
    }

    /** Where that server's dictionary files are, as on the stub host, which serves them through handle(). */
    static String address(HttpServer own) {
        return "http://127.0.0.1:" + own.getAddress().getPort() + StubServer.DICTIONARY_PATH;
    }

    /** A manager fetches enen.idx from base into memory and streams enen.dat to a file under dir. */
    static Events managerFetchesBoth(String base, String dir) throws Exception {
        Events events = new Events();
        DefaultDownloadManager manager = new DefaultDownloadManager(RuntimeEnvironment.getApplication());
        // The last constructor flag is false here and true for the streaming job, which is also
        // given a file to save into.
        manager.addJob(new Job(events, null, "idx", base + "enen.idx", false, false));
        Job streaming = new Job(events, null, "dat", base + "enen.dat", false, true);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), dir + "/enen.dat");
        streaming.setStreamingSaveFile(file);
        manager.addJob(streaming);
        // The exact order asserted below requires the idx job to finish before the dat job.
        events.await(2);
        manager.release();
        assertEquals("[completed idx, completed dat]", events.events.toString());
        assertArrayEquals(served("enen.idx"), events.data);
        assertArrayEquals(served("enen.dat"), Files.readAllBytes(file.toPath()));
        return events;
    }

    @Test
    public void managerDownloadsIntoMemoryAndStreamsToAFile() throws Exception {
        // The streaming job's reported total equals the served .dat length.
        assertEquals(served("enen.dat").length, managerFetchesBoth(BASE, "dir").downloaded);
    }

    @Test
    public void aJobThatKeepsFailingIsReportedAfterTheThirdTry() throws Exception {
        Events events = new Events();
        DefaultDownloadManager manager = new DefaultDownloadManager(RuntimeEnvironment.getApplication());
        // An unusable scheme and a path the host does not serve both fail. Each is tried three
        // times before downloadFailed, and "bad" is reported first.
        Job bad = new Job(events, null, "bad", "no-such-scheme://x", false, false);
        Job job = new Job(events, null, "missing", BASE + "missing", false, false);
        manager.addJob(bad);
        manager.addJob(job);
        events.await(2);
        manager.release();
        assertEquals("[failed bad, failed missing]", events.events.toString());
        assertEquals(3, bad.getFailedCount());
        assertEquals(3, job.getFailedCount());
    }

    @Test
    public void aJobWhoseFirstTryFailsIsResumedOnItsRetry() throws Exception {
        final Set<String> refused = ConcurrentHashMap.newKeySet();
        final AtomicInteger requests = new AtomicInteger();
        HttpServer flaky = ownServer(exchange -> {
            requests.incrementAndGet();
            // The first request for each path gets 503 and is closed. A later request for that
            // path is served normally.
            if (refused.add(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            } else
                server.handle(exchange);
        });
        try {
            managerFetchesBoth(address(flaky), "retried");
            // Four requests: each of the two paths is refused once and then served once.
            assertEquals(4, requests.get());
        } finally {
            flaky.stop(0);
        }
    }

    @Test
    public void releaseCancelsTheRunningJobAndStopsTheDaemon() throws Exception {
        final CountDownLatch hold = new CountDownLatch(1);
        HttpServer slow = ownServer(exchange -> {
            // Declares 100000 bytes, sends 1000 and then holds the connection open, so the job
            // stays mid-download until it is released.
            exchange.sendResponseHeaders(200, 100000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        try {
            Events events = new Events();
            Job job = new Job(events, null, "slow", address(slow) + "x", false, false);
            DownloadDaemon daemon = new DownloadDaemon(job);
            daemon.start();
            // Waits until some bytes have arrived, so the release below lands on a running
            // download.
            waitFor(() -> job.getDownloader() != null && job.getDownloader().getDownloaded() > 0);
            daemon.release();
            // Frees the held handler only after the release, so the cancel happens while the
            // transfer is still open.
            hold.countDown();
            daemon.join(5000);
            assertFalse(daemon.isAlive());
            assertEquals("[canceled slow]", events.events.toString());
            // A daemon that was never started still reports its queued job as cancelled on
            // release.
            new DownloadDaemon(new Job(events, null, "queued", BASE + "enen.idx", false, false)).release();
            assertEquals("[canceled slow, canceled queued]", events.events.toString());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void aDaemonForOneJobDoesThatJobAlone() throws Exception {
        Events events = new Events();
        DownloadDaemon daemon = new DownloadDaemon(new Job(events, null, "idx", BASE + "enen.idx", false, false));
        daemon.start();
        events.await(1);
        // After its one job completes, release() followed by join() shows the thread ends.
        daemon.release();
        daemon.join(5000);
        assertFalse(daemon.isAlive());
        assertEquals("[completed idx]", events.events.toString());
        assertArrayEquals(served("enen.idx"), events.data);
    }

    /**
     * Passed as STRINGS. The expected texts below show x0 and x1 replaced with numbers, for
     * example "downloading 2 of 2" and "no wifi 2 files 1 MB".
     */
    static final String[] MESSAGES = { "no sd", "download x0 files x1 MB", "ok", "cancel", "no connection",
            "no wifi x0 files x1 MB", "downloading x0 of x1", "short x0 MB", "wifi settings", "checking" };

    static DownloadActivity start(boolean enable) {
        return controller(BASE, enable).get();
    }

    static ActivityController<DownloadActivity> controller(String base, boolean enable) {
        prepareDevice();
        // SAVE_LOCATION is taken under external storage, where sd() looks for the files.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class)
                .putExtra(DownloadActivity.MANIFEST, StubServer.MANIFEST).putExtra(DownloadActivity.SAVE_LOCATION, "/dict.db/")
                .putExtra(DownloadActivity.BASE_URL, base).putExtra(DownloadActivity.ENABLE_DOWNLOAD, enable)
                .putExtra(DownloadActivity.STRINGS, MESSAGES);
        // setup() runs create, start and resume, so the first dialog is already showing on return.
        return Robolectric.buildActivity(DownloadActivity.class, i).setup();
    }

    /** The message of the newest dialog showing, or "". */
    static String showing() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns "" instead of null, so callers can compare with equals.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
    }

    static void assertBothFilesFetched(DownloadActivity da) throws Exception {
        assertEquals(Activity.RESULT_OK, shadowOf(da).getResultCode());
        assertArrayEquals(served("enen.idx"), Files.readAllBytes(sd("enen.idx").toPath()));
        assertArrayEquals(served("enen.dat"), Files.readAllBytes(sd("enen.dat").toPath()));
    }

    /** Answers every prompt with OK until the activity finishes; returns the messages it showed. */
    static List<String> runToEnd(final DownloadActivity da) throws Exception {
        final List<String> shown = new CopyOnWriteArrayList<String>();
        // Each poll records a message not seen before, presses the positive button, and stops once
        // the activity is finishing. Messages are kept once each, in the order first seen.
        waitFor(() -> {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && !shown.contains(shadowOf(dialog).getMessage().toString()))
                shown.add(shadowOf(dialog).getMessage().toString());
            answerDialog(AlertDialog.BUTTON_POSITIVE);
            return da.isFinishing();
        });
        return shown;
    }

    static File sd(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), "dict.db"), name);
    }

    @Test
    public void withoutAConnectionTheUserIsToldWithCancelAndWifiSettings() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both network types null there is no connection. Neutral opens Wi-Fi settings and
        // leaves the dialog in place. Negative finishes the activity with RESULT_CANCELED.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        DownloadActivity da = start(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("no connection", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(da).getNextStartedActivity().getAction());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(da.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(da).getResultCode());
    }

    @Test
    public void tooLittleRoomShowsTheShortfall() throws Exception {
        DownloadActivity da = start(true);
        // Registered after launch with 100 blocks and none free or available, so the free-space
        // check reached after the positive answers finds no room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        waitFor(() -> {
            answerDialog(AlertDialog.BUTTON_POSITIVE);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            return dialog.isShowing() && shadowOf(dialog).getMessage().toString().startsWith("short");
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("short 1 MB", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(da.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(da).getResultCode());
        // Cancelling at the shortfall leaves no .dat file behind.
        assertFalse(sd("enen.dat").exists());
    }

    @Test
    public void downloadsDisabledFinishAtOnce() {
        // With downloads disabled the activity finishes at once with RESULT_CANCELED. Later
        // lifecycle calls keep that result.
        ActivityController<DownloadActivity> controller = controller(BASE, false);
        DownloadActivity da = controller.get();
        ShadowLooper.idleMainLooper();
        assertTrue(da.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(da).getResultCode());
        controller.pause().stop().destroy();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(da).getResultCode());
    }

    @Test
    public void anUnreadableManifestIsFetchedAgain() throws Exception {
        File manifest = new File(RuntimeEnvironment.getApplication().getFilesDir(), StubServer.MANIFEST);
        // A manifest that cannot be read is replaced by the served one, and the files are fetched
        // as usual.
        Files.write(manifest.toPath(), "not a manifest line\n".getBytes());
        DownloadActivity da = start(true);
        runToEnd(da);
        assertEquals(Activity.RESULT_OK, shadowOf(da).getResultCode());
        assertArrayEquals(served(StubServer.MANIFEST), Files.readAllBytes(manifest.toPath()));
        assertArrayEquals(served("enen.idx"), Files.readAllBytes(sd("enen.idx").toPath()));
    }

    @Test
    public void onlyFilesMissingOrOfTheWrongSizeAreFetched() throws Exception {
        // Starts from a valid manifest, an enen.idx of the right size filled with zeros, and a
        // 10-byte enen.dat.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), StubServer.MANIFEST).toPath(), served(StubServer.MANIFEST));
        sd("x").getParentFile().mkdirs();
        byte[] sameSize = new byte[served("enen.idx").length];
        Files.write(sd("enen.idx").toPath(), sameSize);
        Files.write(sd("enen.dat").toPath(), new byte[10]);
        DownloadActivity da = start(true);
        List<String> shown = runToEnd(da);
        // Only the .dat file is offered, since the prompt counts one file. The zero-filled .idx is
        // kept, so size alone decides what is fetched.
        assertTrue(shown.toString(), shown.get(0).startsWith("no wifi 1 files"));
        assertEquals(Activity.RESULT_OK, shadowOf(da).getResultCode());
        assertArrayEquals(sameSize, Files.readAllBytes(sd("enen.idx").toPath()));
        assertArrayEquals(served("enen.dat"), Files.readAllBytes(sd("enen.dat").toPath()));
    }

    @Test
    public void aFileThatArrivesShortIsFetchedAgainBeforeTheEnd() throws Exception {
        final Set<String> cut = ConcurrentHashMap.newKeySet();
        HttpServer own = ownServer(exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The first request for every path except the manifest gets a 200 with just 10 bytes.
            // The activity notices the short file and asks again before finishing, and cut ends
            // with both paths.
            if (!path.endsWith(StubServer.MANIFEST) && cut.add(path)) {
                exchange.sendResponseHeaders(200, 10);
                exchange.getResponseBody().write(new byte[10]);
                exchange.close();
            } else
                server.handle(exchange);
        });
        try {
            DownloadActivity da = controller(address(own), true).get();
            runToEnd(da);
            assertBothFilesFetched(da);
            assertEquals(2, cut.size());
        } finally {
            own.stop(0);
        }
    }

    @Test
    public void leavingAtTheFilePromptAndComingBackKeepsTheDownload() throws Exception {
        ActivityController<DownloadActivity> controller = controller(BASE, true);
        DownloadActivity da = controller.get();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // The first positive answer leads to the file prompt. Leaving and returning through stop
        // and restart must not finish the activity or lose its place.
        waitFor(() -> showing().equals("no wifi 2 files 1 MB"));
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertFalse(da.isFinishing());
        runToEnd(da);
        assertBothFilesFetched(da);
    }

    @Test
    public void afterWifiSettingsTheFilesAreAskedForAndFetched() throws Exception {
        ActivityController<DownloadActivity> controller = controller(BASE, true);
        DownloadActivity da = controller.get();
        // Neutral on the first dialog opens Wi-Fi settings. After coming back, the file prompt
        // still appears and the download completes.
        answerDialog(AlertDialog.BUTTON_NEUTRAL);
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(da).getNextStartedActivity().getAction());
        controller.pause().stop().restart().start().resume();
        List<String> shown = runToEnd(da);
        assertTrue(shown.toString(), shown.contains("no wifi 2 files 1 MB"));
        assertBothFilesFetched(da);
    }

    @Test
    public void theProgressNamesTheFileBeingDownloaded() throws Exception {
        final CountDownLatch datAsked = new CountDownLatch(1), hold = new CountDownLatch(1);
        HttpServer own = ownServer(exchange -> {
            // Holds the .dat request until the checks are done, so the progress dialog stays on
            // the second file.
            if (exchange.getRequestURI().getPath().endsWith(".dat")) {
                datAsked.countDown();
                try {
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            server.handle(exchange);
        });
        try {
            DownloadActivity da = controller(address(own), true).get();
            waitFor(() -> {
                answerDialog(AlertDialog.BUTTON_POSITIVE);
                return datAsked.getCount() == 0;
            });
            ShadowLooper.idleMainLooper();
            assertEquals("downloading 2 of 2", showing());
            // The progress maximum is the size of the file being downloaded.
            assertEquals(served("enen.dat").length, da.progressDialog.getMax());
            hold.countDown();
            runToEnd(da);
            assertBothFilesFetched(da);
        } finally {
            // Counted down again in finally, so a failed assertion does not leave the handler
            // waiting its full 10 seconds.
            hold.countDown();
            own.stop(0);
        }
    }

    @Test
    public void rotatingKeepsTheActivityInPortrait() {
        ActivityController<DownloadActivity> controller = controller(BASE, true);
        DownloadActivity da = controller.get();
        Configuration landscape = new Configuration(da.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The same instance after the change shows the activity was not recreated, and portrait
        // stays requested.
        assertSame(da, controller.get());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, da.getRequestedOrientation());
    }
}
