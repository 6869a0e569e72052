/*
 * Drives the Dictionary app inside Robolectric the way a user would, and supplies reusable host
 * steps to the other launcher classes. launchAndDownload resets the shared static database state,
 * fakes a mounted SD card with free space, and starts Dictionary. When the data is missing, it
 * runs the DownloadActivity that Dictionary asked for and feeds that activity's result back, then
 * waits for initialisation. Nothing runs by itself: idle and waitFor advance the main looper's
 * clock, and waitFor also gives background threads real time. For each word, run types into the
 * input field, prints what the screen shows and saves a PNG of the window.
 */
package com.alrono.dictionary.wnfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alrono.net.download.DownloadActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubhost.StubServer;

/**
 * Starts the app in its host, Robolectric, as a user would: the stub download host runs, the
 * Dictionary launches, the download prompt is answered, and each word of -Dwords is typed. What the
 * screen shows is printed, and a picture of it saved under target/. The tests use its host steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DictionaryLauncher {
    public static void main(String[] args) {
        runInHost(DictionaryLauncher.class);
    }

    /** Runs the class's @Test methods in Robolectric and exits. */
    public static void runInHost(Class<?> program) {
        // JUnitCore runs the class's tests under its own @RunWith, so the Robolectric runner still
        // applies.
        Result result = JUnitCore.runClasses(program);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // The exit code reflects the whole run: 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * One server is shared by every caller in the JVM. It is created and started lazily under the
     * class lock and is never stopped.
     */
    private static StubServer server;

    /** The stub download host, started on first use and left running. */
    public static synchronized StubServer stubServer() throws Exception {
        if (server == null) {
            server = new StubServer();
            server.start();
        }
        return server;
    }

    @Test
    public void run() throws Exception {
        stubServer();
        // get() is the Dictionary instance the controller built. Its database is initialised
        // before launchAndDownload returns.
        Dictionary dict = launchAndDownload(new Intent()).get();
        for (String word : System.getProperty("words", "wolves,carried").split(",")) {
            // Setting the field's text fires Dictionary's text watcher, which performs the lookup.
            // The 100 ms idle then lets any messages posted by that lookup run before the screen
            // is read.
            dict.editWord.setText(word.trim());
            idle(100);
            System.out.println(screen(dict));
            // The path is relative to the working directory, for example
            // target/dictionary-wolves.png.
            File png = new File("target", "dictionary-" + word.trim() + ".png");
            saveScreenshot(dict, png);
            System.out.println("Picture of the screen: " + png.getAbsolutePath() + "\n");
        }
    }

    /** A device with a mounted SD card and room on it. */
    public static void prepareDevice() {
        // The static database state outlives an activity within one JVM. It is released and
        // cleared here so that each launch initialises again, which can include the download.
        if (Dictionary.isDictInited) { // as in a new process
            Dictionary.dictdb.release();
            Dictionary.isDictInited = false;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1,048,576 blocks for both the external storage and data directories, with
        // 524,288 of them free and available, so the space checks find room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    /** Launches the Dictionary; on a first launch it also runs DownloadActivity, answering its prompts with OK. */
    static ActivityController<Dictionary> launchAndDownload(Intent intent) throws Exception {
        prepareDevice();
        // setup() takes the activity through create, start and resume, so onCreate has already
        // posted its delayed start-up message.
        ActivityController<Dictionary> controller = Robolectric.buildActivity(Dictionary.class, intent).setup();
        final Dictionary dict = controller.get();
        // Advances the main looper by 100 ms so that start-up messages due within that time run.
        idle(100);
        // If the database is still not initialised, Dictionary must have started DownloadActivity
        // for a result. That intent is found among the activities started for a result.
        if (!Dictionary.isDictInited) {
            Intent download = startedForResult(dict, DownloadActivity.class.getName());
            // Robolectric does not launch activities started by another, so DownloadActivity is
            // built and set up here from the recorded intent.
            final DownloadActivity da = Robolectric.buildActivity(DownloadActivity.class, download).setup().get();
            // Each poll presses OK on any new prompt until DownloadActivity finishes itself.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    answerDialog(AlertDialog.BUTTON_POSITIVE);
                    return da.isFinishing();
                }
            });
            // Hands DownloadActivity's result code and data back to Dictionary as an
            // onActivityResult for the same intent.
            shadowOf(dict).receiveResult(download, shadowOf(da).getResultCode(), shadowOf(da).getResultIntent());
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both flags must be true: the shared database flag and this instance's own inited
                // flag.
                return Dictionary.isDictInited && dict.inited;
            }
        });
        return controller;
    }

    /** The next intent that activity started for a result with the given target, a class name or an action. */
    static Intent startedForResult(Activity activity, String target) {
        // Takes the started-for-result intents in order and returns the first one whose action or
        // component class name matches. Any intent passed over is consumed and lost, and null is
        // returned when none matches.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            if (target.equals(started.intent.getAction()) || started.intent.getComponent() != null
                    && started.intent.getComponent().getClassName().equals(target))
                return started.intent;
        return null;
    }

    /**
     * Holds every dialog already pressed, across calls, and is never cleared. A prompt that is
     * still showing after its click is therefore never clicked twice.
     */
    private static final Set<Dialog> answered = new HashSet<Dialog>();

    /** Presses the given button of the newest prompt showing, once a prompt (a progress dialog has none). */
    public static void answerDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog is a subclass of AlertDialog, so it has to be excluded explicitly. A
        // prompt without the requested button is still recorded as answered.
        if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() && answered.add(dialog)) {
            Button button = ((AlertDialog) dialog).getButton(which);
            if (button != null)
                button.performClick();
        }
    }

    /** Runs the main looper for ms of its clock. */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper, giving background threads real time, until done is true (60 s at most). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // The 60-second deadline is measured in wall-clock time, not on the looper's clock. Each
        // round advances the looper by 50 ms and then sleeps 20 ms in real time.
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("timed out");
            idle(50);
            Thread.sleep(20);
        }
    }

    /** The title, the typed word, the list around the entry shown, and the definition. */
    static String screen(Activity dict) {
        StringBuilder sb = new StringBuilder();
        sb.append("Title: ").append(((TextView) dict.findViewById(R.id.title_str)).getText()).append('\n');
        sb.append("Typed: ").append(((TextView) dict.findViewById(R.id.edit)).getText()).append('\n');
        ListView list = (ListView) dict.findViewById(R.id.candidate);
        // With the checked position at 10 in a list of 100, items 8 to 12 are listed and item 10
        // is bracketed. With nothing checked (-1), only items 0 and 1 appear and none is
        // bracketed. An empty list gives no items at all.
        int at = list.getCheckedItemPosition();
        sb.append("List:");
        for (int i = Math.max(0, at - 2); i <= Math.min(list.getCount() - 1, at + 2); i++)
            sb.append(i == at ? "  [" : "  ").append(list.getAdapter().getItem(i)).append(i == at ? "]" : "");
        sb.append('\n').append("Entry: ").append(((TextView) dict.findViewById(R.id.curr_word)).getText()).append('\n');
        sb.append("Definition:\n").append(((TextView) dict.findViewById(R.id.definition)).getText()).append('\n');
        return sb.toString();
    }

    static void saveScreenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current laid-out size, and the view is drawn into it
        // through a Canvas.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target directory if needed before the file is opened.
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
