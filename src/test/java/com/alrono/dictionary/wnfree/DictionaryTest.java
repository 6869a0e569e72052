/*
 * Core lookup tests for the Dictionary activity: first-launch download, typing a word, inflected
 * forms, picking from the list, nearest match for unknown words, and recreation. Each test
 * launches against a stub host started once per class and waits for the download. type() sets the
 * edit box and idles the main looper so the lookup it triggers has run. shown() and definition()
 * then read the headword and text views. DictionaryFeaturesTest reuses these helpers.
 */
package com.alrono.dictionary.wnfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import stubhost.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Kept because the download test compares saved file sizes with what it serves.
        server = DictionaryLauncher.stubServer();
    }

    static Dictionary launch() throws Exception {
        return DictionaryLauncher.launchAndDownload(new Intent()).get();
    }

    static void type(Dictionary dict, String text) {
        // Idling after setText lets the lookup the new text triggers finish before anything is
        // read.
        dict.editWord.setText(text);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The headword actually shown, which can differ from the typed text when a stem or the nearest
     * entry is chosen.
     */
    static String shown(Dictionary dict) {
        return ((TextView) dict.findViewById(R.id.curr_word)).getText().toString();
    }

    static String definition(Dictionary dict) {
        return ((TextView) dict.findViewById(R.id.definition)).getText().toString();
    }

    @Test
    public void firstLaunchDownloadsTheDictionaryFromTheHost() throws Exception {
        Dictionary dict = launch();
        // The files are saved under dict.db on external storage, and their sizes match the served
        // bytes.
        File dir = new File(Environment.getExternalStorageDirectory(), "dict.db");
        assertEquals(server.get(StubServer.DICTIONARY_PATH + "enen.dat").length, new File(dir, "enen.dat").length());
        assertEquals(server.get(StubServer.DICTIONARY_PATH + "enen.idx").length, new File(dir, "enen.idx").length());
        // The candidate list holds one row for each of the 1040 entries.
        assertEquals(1040, ((ListView) dict.findViewById(R.id.candidate)).getCount());
    }

    @Test
    public void typedWordShowsItsDefinition() throws Exception {
        Dictionary dict = launch();
        type(dict, "happy");
        assertEquals("happy", shown(dict));
        // Passing the definition as the message prints it when the check fails.
        assertTrue(definition(dict), definition(dict).contains("adjective enjoying or showing or marked by joy or pleasure"));
        assertTrue(definition(dict).contains("Antonyms: unhappy"));
    }

    @Test
    public void inflectedFormsShowTheirStem() throws Exception {
        Dictionary dict = launch();
        // Inflected forms resolve to their stems: "wolves" to "wolf", "carried" to "carry".
        type(dict, "wolves");
        assertEquals("wolf", shown(dict));
        assertTrue(definition(dict).contains("predatory carnivorous canine"));
        type(dict, "carried");
        assertEquals("carry", shown(dict));
    }

    @Test
    public void wordPickedInTheListIsShown() throws Exception {
        Dictionary dict = launch();
        ListView list = (ListView) dict.findViewById(R.id.candidate);
        int at = 0;
        // Scans the adapter for "dog" to find its row.
        while (!"dog".equals(list.getAdapter().getItem(at)))
            at++;
        // Picking a row also copies the word into the edit box.
        list.performItemClick(null, at, at);
        ShadowLooper.idleMainLooper();
        assertEquals("dog", shown(dict));
        assertEquals("dog", dict.editWord.getText().toString());
        assertTrue(definition(dict).contains("noun"));
    }

    @Test
    public void unknownWordMovesTheListToTheClosestEntry() throws Exception {
        Dictionary dict = launch();
        // With no entry "wolfxyz", the list checks the closest entry, "wolf", and shows it.
        type(dict, "wolfxyz");
        ListView list = (ListView) dict.findViewById(R.id.candidate);
        assertEquals("wolf", list.getAdapter().getItem(list.getCheckedItemPosition()));
        assertEquals("wolf", shown(dict));
    }

    @Test
    public void rotatingShowsTheTypedWordAgain() throws Exception {
        ActivityController<Dictionary> controller = DictionaryLauncher.launchAndDownload(new Intent());
        type(controller.get(), "tree");
        // recreate() builds a new activity instance. idle(100) lets its restored lookup run before
        // controller.get() returns that new instance.
        controller.recreate();
        DictionaryLauncher.idle(100);
        Dictionary dict = controller.get();
        assertEquals("tree", dict.editWord.getText().toString());
        assertEquals("tree", shown(dict));
        assertTrue(definition(dict), definition(dict).contains("a tall perennial woody plant"));
    }
}
