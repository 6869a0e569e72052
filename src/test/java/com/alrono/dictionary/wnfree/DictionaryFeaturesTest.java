/*
 * End-to-end tests of the Dictionary activity's features beyond plain lookup. They cover text to
 * speech, bookmarks and history, the notification search service, the Galaxy Tab launcher entry,
 * the wide-screen tutorial, launch-intent controls, the integrity test, popup menus, quitting, SD
 * card removal and the licence starter. Each test launches through DictionaryLauncher against a
 * stub host started once per class. It drives the activity by clicking views and picking popup
 * items, and idles the main looper so posted work runs before checking toasts, views and the
 * shared Dictionary.dictdb. type() and shown() come from DictionaryTest.
 */
package com.alrono.dictionary.wnfree;

import static com.alrono.dictionary.wnfree.DictionaryTest.shown;
import static com.alrono.dictionary.wnfree.DictionaryTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alrono.dictionary.NotifySearchService;
import com.alrono.dictionary.receiver.DictionaryServiceConst;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubhost.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DictionaryFeaturesTest {
    /**
     * Started once for the class; the launches below fetch the dictionary files from it.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DictionaryLauncher.stubServer();
    }

    static ActivityController<Dictionary> launch(Intent intent) throws Exception {
        // Returns only once the dictionary files have been fetched, so the lists and lookups are
        // ready.
        return DictionaryLauncher.launchAndDownload(intent);
    }

    static void click(Dictionary dict, int id) {
        dict.findViewById(id).performClick();
        // Click handlers may post work. Idling runs that work so the assertions see its result.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the popup of a button and picks an item of it. */
    static void pick(Dictionary dict, int button, int item) {
        click(dict, button);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never shown on screen, so the item listener is called directly with the
        // item found by its id. The menus use string resource ids as item ids.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Turns the adapter items into one "[a, b]" text so a whole list is compared in a single
     * assert. Items are taken to be Strings.
     */
    static String list(Dictionary dict) {
        ListView list = (ListView) dict.findViewById(R.id.candidate);
        String[] items = new String[list.getCount()];
        for (int i = 0; i < items.length; i++)
            items[i] = (String) list.getAdapter().getItem(i);
        return Arrays.toString(items);
    }

    @Test
    public void speakerSpeaksTheWordOnceTtsDataIsThere() throws Exception {
        Dictionary dict = launch(new Intent()).get();
        type(dict, "wolf");
        // A word is typed first so the speaker has something to say. startedForResult finds the
        // TTS data check that the activity asked for.
        Intent check = DictionaryLauncher.startedForResult(dict, TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        shadowOf(dict).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        assertEquals(string(R.string.tts_not_found), ShadowToast.getTextOfLatestToast());
        // A failed check shows tts_not_found and starts the install-data activity. The loop skips
        // other started activities until it reaches that one.
        Intent install = shadowOf(dict).getNextStartedActivity();
        while (!TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA.equals(install.getAction()))
            install = shadowOf(dict).getNextStartedActivity();

        // A passing check creates the TextToSpeech. Its init listener is fired by hand with
        // SUCCESS, and after that the speaker button speaks the typed word.
        shadowOf(dict).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        click(dict, R.id.btn_speaker);
        assertEquals("wolf", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void bookmarksAndHistoriesAreListedAndKeptAcrossARestart() throws Exception {
        Dictionary dict = launch(new Intent()).get();
        // With nothing typed, the bookmark button only toasts. An empty bookmark list toasts
        // no_boomarks.
        click(dict, R.id.btn_bookmark);
        assertEquals(string(R.string.no_word_to_bookmark), ShadowToast.getTextOfLatestToast());
        pick(dict, R.id.btn_dictionary, R.string.menu_bookmarks);
        assertEquals(string(R.string.no_boomarks), ShadowToast.getTextOfLatestToast());

        type(dict, "wolf");
        click(dict, R.id.btn_bookmark);
        assertEquals(string(R.string.bookmark_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(dict.findViewById(R.id.btn_bookmark).isSelected());
        // Typing another word updates the button's selected state to whether the new word is
        // bookmarked.
        type(dict, "happy");
        assertFalse(dict.findViewById(R.id.btn_bookmark).isSelected());
        // On "happy", two clicks add the bookmark and then remove it, so only "wolf" stays.
        click(dict, R.id.btn_bookmark);
        click(dict, R.id.btn_bookmark);
        assertEquals(string(R.string.bookmark_removed), ShadowToast.getTextOfLatestToast());
        type(dict, "dog");

        pick(dict, R.id.btn_dictionary, R.string.menu_bookmarks);
        assertEquals("[wolf]", list(dict));
        assertTrue(dict.findViewById(R.id.btn_dictionary).isSelected());
        // After an item is picked, qaDict is null, so the popup reference is not kept.
        assertNull(dict.qaDict);
        ListView listView = (ListView) dict.findViewById(R.id.candidate);
        // Picking from the bookmark list shows that word and leaves the list on bookmarks.
        listView.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("wolf", shown(dict));
        assertEquals("[wolf]", list(dict));

        pick(dict, R.id.btn_dictionary, R.string.menu_histories);
        // History is newest first, with a repeat moved to the front. The words typed were wolf,
        // happy and dog, then wolf was opened from the bookmarks, giving wolf, dog, happy.
        assertEquals("[wolf, dog, happy]", list(dict));

        // Quit writes the records. The relaunch reads them back, so both the bookmark and the
        // history survive.
        pick(dict, R.id.btn_exit, R.string.quit);
        dict = launch(new Intent()).get();
        assertTrue(Dictionary.dictdb.getCurDict().getBookmarks().contains("wolf"));
        pick(dict, R.id.btn_dictionary, R.string.menu_histories);
        assertEquals("[wolf, dog, happy]", list(dict));
    }

    @Test
    public void fullBookmarksAreTold() throws Exception {
        Dictionary dict = launch(new Intent()).get();
        // These 64 bookmarks, added straight to the list, fill it. The button's add of "wolf" is
        // then refused with bookmark_full.
        for (int i = 0; i < 64; i++)
            Dictionary.dictdb.getCurDict().getBookmarks().add(i, Dictionary.dictdb.getEntry(i), null);
        type(dict, "wolf");
        click(dict, R.id.btn_bookmark);
        assertEquals(string(R.string.bookmark_full), ShadowToast.getTextOfLatestToast());
        assertFalse(Dictionary.dictdb.getCurDict().getBookmarks().contains("wolf"));
    }

    @Test
    public void notifySearchLooksUpTheClipboard() throws Exception {
        ActivityController<Dictionary> controller = launch(new Intent());
        Dictionary dict = controller.get();
        Application app = RuntimeEnvironment.getApplication();
        // The button only records a start of NotifySearchService with NOTIFY_START. The test
        // builds the service from that intent itself.
        click(dict, R.id.btn_notify_search);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotifySearchService.NOTIFY_START, start.getStringExtra(NotifySearchService.SERVICE_NOTIFY));
        ServiceController<NotifySearchService> service = Robolectric.buildService(NotifySearchService.class, start).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        assertTrue(dict.findViewById(R.id.btn_notify_search).isSelected());

        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, "happy"));
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        controller.newIntent(open);
        ShadowLooper.idleMainLooper();
        assertEquals("happy", shown(dict));

        // A second click sends NOTIFY_STOP. The notification and the selected state are already
        // cleared even though that intent never reaches a service here.
        click(dict, R.id.btn_notify_search);
        assertEquals(NotifySearchService.NOTIFY_STOP, shadowOf(app).getNextStartedService().getStringExtra(NotifySearchService.SERVICE_NOTIFY));
        assertEquals(0, shadowOf(nm).size());
        assertFalse(dict.findViewById(R.id.btn_notify_search).isSelected());
        // A new service, built after the old one is destroyed, becomes the static instance. The
        // test resets it to null so later tests start without one.
        service.destroy();
        NotifySearchService again = Robolectric.buildService(NotifySearchService.class, start).create().startCommand(0, 2).get();
        assertSame(again, NotifySearchService.instance);
        NotifySearchService.instance = null;
    }

    @Test
    public void galaxyTabEntryIsALauncherEntryThatStartsTheServiceAndTheDictionary() {
        // The entry must be a launcher activity of this package, exported and labelled with
        // menu_notify_search.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo entryInfo = null;
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0))
            if (info.activityInfo.name.equals(GalaxyTabNotificationSearch.class.getName()))
                entryInfo = info;
        assertTrue(entryInfo.activityInfo.exported);
        assertEquals(string(R.string.menu_notify_search), entryInfo.loadLabel(pm).toString());
        // Starting it starts the service with NOTIFY_START, then the Dictionary, and finishes
        // itself.
        GalaxyTabNotificationSearch entry = Robolectric.buildActivity(GalaxyTabNotificationSearch.class).setup().get();
        assertEquals(NotifySearchService.NOTIFY_START, shadowOf(entry).getNextStartedService().getStringExtra(NotifySearchService.SERVICE_NOTIFY));
        assertEquals(Dictionary.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tutorialPlaysTheSwipesOnceOnAWideScreen() throws Exception {
        Dictionary dict = launch(new Intent()).get();
        View tutorial = dict.findViewById(R.id.lay_tutorial), listPane = dict.findViewById(R.id.lay_candidate);
        TextView caption = (TextView) dict.findViewById(R.id.tutorial_str);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        // Each click moves the tutorial one step: caption left, swipe hides the list pane, caption
        // right, swipe shows it again, then "done". The swipe steps animate, so idle(2000) lets
        // them end before the pane is checked.
        click(dict, R.id.btn_tutorial);
        assertEquals(string(R.string.tutorial_swipe_left), caption.getText().toString());
        click(dict, R.id.btn_tutorial);
        DictionaryLauncher.idle(2000);
        assertEquals(View.GONE, listPane.getVisibility());
        click(dict, R.id.btn_tutorial);
        assertEquals(string(R.string.tutorial_swipe_right), caption.getText().toString());
        click(dict, R.id.btn_tutorial);
        DictionaryLauncher.idle(2000);
        assertEquals(View.VISIBLE, listPane.getVisibility());
        assertEquals(string(R.string.tutorial_done), ((TextView) dict.findViewById(R.id.btn_tutorial)).getText().toString());
        click(dict, R.id.btn_tutorial);
        assertEquals(View.GONE, tutorial.getVisibility());

        // Finishing the tutorial is remembered across quit, so the relaunch keeps it hidden.
        pick(dict, R.id.btn_exit, R.string.quit);
        dict = launch(new Intent()).get();
        assertEquals(View.GONE, dict.findViewById(R.id.lay_tutorial).getVisibility());
    }

    @Test
    public void normalScreenHasNeitherTutorialNorSwipe() throws Exception {
        Dictionary dict = launch(new Intent()).get();
        // With the default qualifiers the screen is normal size: no swipe, no tutorial, and no
        // gestures view inflated.
        assertFalse(dict.supportSwipe());
        assertFalse(dict.tutorial());
        assertNull(dict.findViewById(R.id.gestures));
    }

    @Test
    public void launchControlsAreHonoured() throws Exception {
        // Turns grammar off, asks for database 5 and looks up "happy" at launch. The current
        // dictionary id still reads 0 afterwards.
        Intent intent = new Intent().putExtra(DictionaryServiceConst.CONTROL, DictionaryServiceConst.CONTROL_DISABLE_GRAMMAR)
                .putExtra(DictionaryServiceConst.CONTROL_DB, 5).putExtra(DictionaryServiceConst.SERVICE_SEARCH, "happy");
        ActivityController<Dictionary> controller = launch(intent);
        Dictionary dict = controller.get();
        assertEquals("happy", shown(dict));
        assertEquals(0, Dictionary.dictdb.getCurDictID());
        // With grammar off, "parties" is not reduced to "party", and the nearest entry,
        // "particle", is shown.
        type(dict, "parties");
        assertEquals("particle", shown(dict));

        // A SERVICE_SEARCH intent that arrives while the activity is paused is looked up once it
        // resumes.
        controller.pause();
        controller.newIntent(new Intent().putExtra(DictionaryServiceConst.SERVICE_SEARCH, "dog"));
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertEquals("dog", shown(dict));

        pick(dict, R.id.btn_exit, R.string.quit);
        // On a later launch that turns grammar on, "parties" is reduced to "party".
        dict = launch(new Intent().putExtra(DictionaryServiceConst.CONTROL, DictionaryServiceConst.CONTROL_ENABLE_GRAMMAR)).get();
        type(dict, "parties");
        assertEquals("party", shown(dict));
    }

    @Test
    public void integrityTestVisitsEveryWordAndStops() throws Exception {
        // TEST_ENABLE starts a walk over every word. The 1040 * 60 = 62400 ms of idle time is 60
        // ms for each of the 1040 list entries. By then testOrdered is cleared, testCount equals
        // the word count, and the last word is shown.
        Dictionary dict = launch(new Intent().putExtra(DictionaryServiceConst.TEST, DictionaryServiceConst.TEST_ENABLE)).get();
        assertTrue(dict.testOrdered);
        DictionaryLauncher.idle(1040 * 60);
        assertFalse(dict.testOrdered);
        assertEquals(Dictionary.dictdb.getWordCount(), dict.testCount);
        assertEquals(Dictionary.dictdb.getEntry(dict.testCount - 1), shown(dict));
    }

    @Test
    public void homeAndInfoPopupsGiveAboutAndPremium() throws Exception {
        Dictionary dict = launch(new Intent()).get();
        // About in the info popup opens a dialog whose message contains about_standard, and qaInfo
        // is cleared.
        pick(dict, R.id.btn_about, R.string.about);
        assertNull(dict.qaInfo);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(about).getMessage().toString().contains(string(R.string.about_standard)));

        // Remove ads in the home popup opens the billing-not-supported dialog here and leaves the
        // app open.
        pick(dict, R.id.btn_exit, R.string.remove_ads);
        assertNull(dict.qaHome);
        AlertDialog billing = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.billing_not_supported_title), shadowOf(billing).getTitle().toString());
        assertFalse(dict.isFinishing());
    }

    @Test
    public void quitSavesTheRecordsAndCloses() throws Exception {
        Dictionary dict = launch(new Intent()).get();
        type(dict, "wolf");
        // Quit finishes the activity, clears isDictInited and writes enen.his to the app's private
        // files.
        pick(dict, R.id.btn_exit, R.string.quit);
        assertTrue(dict.isFinishing());
        assertFalse(Dictionary.isDictInited);
        assertTrue(Arrays.asList(dict.fileList()).contains("enen.his"));
    }

    @Test
    public void unmountedSdCardClosesTheApp() throws Exception {
        Dictionary dict = launch(new Intent()).get();
        // A media-unmounted broadcast for the sdcard path shows sd_unmounted_exit and closes the
        // app.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        ShadowLooper.idleMainLooper();
        assertEquals(string(R.string.sd_unmounted_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(dict.isFinishing());
    }

    @Test
    public void licenceStartNeverOpensTheDictionary() {
        // The starter finishes without starting any activity and leaves inited false.
        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class).setup().get();
        assertTrue(starter.isFinishing());
        assertNull(shadowOf(starter).getNextStartedActivity());
        assertFalse(StarterActivity.inited);
    }
}
