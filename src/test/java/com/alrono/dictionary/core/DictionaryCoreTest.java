/*
 * Robolectric tests of DictionaryCore on three dictionaries that DictionaryWriter builds from a
 * word list at class setup: a plain one, a zlib-compressed one and a 1000-word copy. Each test
 * opens a core on one directory and attaches the English grammar matcher; @After closes the core
 * and clears DictionaryCore's shared state so that no test leaks into the next. Other tests build
 * Explanation records by hand to pin the layout: a length-prefixed word, an entry count, a bit
 * mask of the fields present, then length-prefixed strings that may be deflated.
 */
package com.alrono.dictionary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.alrono.dictionary.db.AndroidFileSysDB;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

import stubhost.DictionaryWriter;

@RunWith(RobolectricTestRunner.class)
public class DictionaryCoreTest {
    static File plain, zipped, small;
    /**
     * A TreeMap keeps the words sorted, so a word's position among the keys equals its index in
     * the written file, which index() relies on.
     */
    static TreeMap<String, List<String[]>> words;
    DictionaryCore core;

    @BeforeClass
    public static void writeDictionaries() throws Exception {
        words = DictionaryWriter.readWordList(DictionaryWriter.class.getResourceAsStream("words.tsv"));
        plain = write("plain", words, false);
        zipped = write("zipped", words, true);
        TreeMap<String, List<String[]>> few = new TreeMap<String, List<String[]>>();
        // Keeps the first 1000 words in sorted order to make a dictionary too small to open.
        for (Map.Entry<String, List<String[]>> e : words.entrySet())
            if (few.size() < 1000)
                few.put(e.getKey(), e.getValue());
        small = write("small", few, false);
    }

    static File write(String name, Map<String, List<String[]>> words, boolean zlib) throws Exception {
        File dir = Files.createTempDirectory(name).toFile();
        // Each dictionary is an enen.idx and enen.dat pair in its own temporary directory, named
        // so that AndroidFileSysDB("enen", ..., "enen") finds them.
        FileOutputStream idx = new FileOutputStream(new File(dir, "enen.idx")), dat = new FileOutputStream(new File(dir, "enen.dat"));
        DictionaryWriter.write(words, idx, dat, zlib);
        idx.close();
        dat.close();
        return dir;
    }

    DictionaryCore open(File dir, boolean records) {
        core = new DictionaryCore();
        Context ctx = RuntimeEnvironment.getApplication();
        // records decides whether histories, bookmarks and the user dictionary are set up, and
        // init must succeed before any test goes on.
        assertTrue(core.init(ctx, new AndroidFileSysDB("enen", false, dir.getPath(), "enen"), records));
        core.setAugmentedSearch(new EnglishGrammaMatch());
        return core;
    }

    @After
    public void close() {
        // The null check covers tests whose open threw before core was assigned.
        if (core != null)
            core.close();
        // Runs even after a failed test, so static state is always reset.
        DictionaryCore.clear();
    }

    int index(String word) {
        return new ArrayList<String>(words.keySet()).indexOf(word);
    }

    @Test
    public void searchFindsExactWordsAndOtherwiseTheClosestEntry() throws Exception {
        DictionaryCore core = open(plain, false);
        // The written file holds 1040 words.
        assertEquals(1040, core.getNumWords());
        assertEquals(index("wolf"), core.search("wolf"));
        // searchExactMatch ignores case and gives -1 when nothing matches exactly, while search
        // returns the closest entry.
        assertEquals(index("wolf"), core.searchExactMatch("Wolf"));
        assertEquals("wolf", core.getWordAtIdx(core.search("wolf")));
        assertEquals(-1, core.searchExactMatch("wolfx"));
        assertEquals(-1, core.searchExactMatch("wol"));
        // "wolfx" and "wol" both land on wolf, and "partic" lands on particle.
        assertEquals(index("wolf"), core.search("wolfx"));
        assertEquals(index("wolf"), core.search("wol"));
        assertEquals(index("particle"), core.search("partic"));
        // Both "aaa" and "zzz" give 0, so a query outside the word range returns the first entry
        // rather than -1.
        assertEquals(0, core.search("aaa"));
        assertEquals(index("young"), core.search("youngest"));
        assertEquals(0, core.search("zzz"));
        assertEquals("youth", core.getWordAtIdx(core.getNumWords() - 1));
        // reinit reopens the same files and must give the same results.
        assertTrue(core.reinit());
        assertEquals(1040, core.getNumWords());
        assertEquals(index("wolf"), core.search("wolf"));
    }

    @Test
    public void explanationsOfPlainAndZippedFilesAgree() throws Exception {
        for (File dir : new File[] { plain, zipped }) {
            DictionaryCore core = open(dir, false);
            // getExplanationAtModifiedIdx takes an index that counts user words; with none added,
            // it equals the search result.
            Explanation exp = core.getExplanationAtModifiedIdx(core.search("happy"));
            assertEquals("happy", exp.getWord());
            ExplanationEntry e = exp.getExplanationEntry(0);
            assertEquals("adjective", e.getPartOfSpeech());
            assertEquals("enjoying or showing or marked by joy or pleasure", e.getDefinition());
            assertEquals("a happy smile", e.getSample());
            // A field missing from the entry reads as null, not as an empty string.
            assertNull(e.getSynonym());
            assertEquals("unhappy", e.getAntonym());
            // 8 is java.util.zip's code for the deflate method; a plain file reports -1.
            assertEquals(dir == zipped ? 8 : -1, core.getCompressionMethod());
            // Closes each core inside the loop, since @After would only close the last one opened.
            close();
        }
    }

    @Test
    public void everyFieldIsReadInItsBitOrder() throws Exception {
        String[] fields = { "phonetic", "pos", "knowledge", "definition", "encyclopedic", "sample", "derivation",
                "synonym", "antonym", "idiom", "gen", "usage", "inflection" };
        for (boolean zipped : new boolean[] { false, true }) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(), strings = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record header: a one-byte word length, the word, an entry count of 1, then a 16-bit
            // field mask.
            out.writeByte(4);
            out.writeBytes("word");
            out.writeByte(1);
            // 0x7ffc sets bits 2 to 14, thirteen bits, one for each field in the list order, with
            // bits 0, 1 and 15 clear.
            out.writeShort(0x7ffc); // bits 2 to 14
            for (String field : fields) {
                // Each field string is a one-byte length followed by its UTF-8 bytes.
                strings.write(field.length());
                strings.write(field.getBytes("UTF-8"));
            }
            // Only the string block after the mask is deflated; the header stays raw in both
            // cases.
            if (zipped) {
                DeflaterOutputStream deflater = new DeflaterOutputStream(out);
                strings.writeTo(deflater);
                deflater.finish();
            } else
                strings.writeTo(out);
            Explanation exp = new Explanation();
            // The zipped flag and method 8 make buildExplanation inflate the strings, and the
            // final false selects the plain layout, in contrast to the extended layout of the next
            // test.
            exp.buildExplanation(0, "UTF-8", bytes.toByteArray(), 0, zipped, 8, false);
            ExplanationEntry e = exp.getExplanationEntry(0);
            assertEquals("word", exp.getWord());
            String[] read = { e.getPhoneticString(), e.getPartOfSpeech(), e.getKnowledge(), e.getDefinition(),
                    e.getEncyclopedic(), e.getSample(), e.getDerivation(), e.getSynonym(), e.getAntonym(), e.getIdiom(),
                    e.getGen(), e.getUsage(), e.getInflection() };
            for (int i = 0; i < fields.length; i++)
                assertEquals(fields[i], read[i]);
        }
    }

    @Test
    public void extendedEntriesReadTheirExtraStringsAfterTheirFields() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(4);
        out.writeBytes("word");
        out.writeByte(9);
        // In the extended layout, all nine entry headers (a short field mask and an int) come
        // first, then each entry's strings in turn.
        for (int i = 0; i < 9; i++) {
            out.writeShort(Explanation.ExpDefinition);
            out.writeInt(1 << 3);
        }
        for (int i = 0; i < 9; i++) {
            out.writeByte(3);
            out.writeBytes("def");
            // After its definition, each entry carries one extra string, "x" plus its number.
            out.writeByte(2);
            out.writeBytes("x" + i);
        }
        Explanation exp = new Explanation();
        exp.buildExplanation(0, "UTF-8", bytes.toByteArray(), 0, false, 0, true);
        assertEquals(9, exp.size());
        assertEquals("def", exp.getExplanationEntry(8).getDefinition());
        // The extra string lands in extended[3], matching the single bit 3 set in each entry's
        // int.
        assertEquals("x8", exp.getExplanationEntry(8).extended[3]);
    }

    @Test
    public void userWordsShiftTheIndicesOfHistoriesAndBookmarks() throws Exception {
        DictionaryCore core = open(plain, true);
        core.getHistories().add(100, core.getWordAtIdx(100), null);
        core.getBookmarks().add(200, core.getWordAtIdx(200), null);
        // Inserting a user word at 150 falls between the history at 100 and the bookmark at 200.
        core.getUserDict().add(150, "userword", "my own word");
        assertEquals(100, core.getHistories().getDbIndex(0));
        // Records at or above the insertion point shift up by one, so the bookmark moves from 200
        // to 201 while the history stays at 100.
        assertEquals(201, core.getBookmarks().getDbIndex(0));
        Explanation user = core.getExplanationAtModifiedIdx(150);
        assertEquals("userword", user.getWord());
        assertEquals("my own word", user.getExplanationEntry(0).getDefinition());
        // Above 150, a modified index maps to the database index one lower: 201 gives word 200 and
        // 200 gives word 199, while indexes below are unchanged.
        assertEquals(core.getWordAtIdx(200), core.getExplanationAtModifiedIdx(201).getWord());
        assertEquals(core.getWordAtIdx(199), core.getExplanationAtModifiedIdx(200).getWord());
        assertEquals(core.getWordAtIdx(100), core.getExplanationAtModifiedIdx(100).getWord());

        core.getUserDict().removeByWordIdx(150);
        // Removing the user word shifts the bookmark back to 200.
        assertEquals(200, core.getBookmarks().getDbIndex(0));

        core.close();
        core.saveRecordManagers();
        // After close and saveRecordManagers, the record managers report as not set up.
        assertFalse(core.recordManagersInited());
    }

    @Test
    public void aDictionarySmallerThanOneIndexBufferIsRefused() {
        try {
            // The small dictionary holds 1000 words, and init rejects it with a message naming
            // (1000).
            open(small, false);
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("(1000)"));
        }
    }

    @Test
    public void grammarMatchFindsTheStemOfEachRuleFamily() throws Exception {
        DictionaryCore core = open(plain, false);
        // With augmented search on, inflected forms resolve to their stems across the plural,
        // past, comparative, superlative, -ing and -ly rules.
        core.setEnableAugmentedSearch(true);
        String[][] cases = { { "wolves", "wolf" }, { "cities", "city" }, { "cats", "cat" }, { "boxes", "box" },
                { "walked", "walk" }, { "carried", "carry" }, { "stopped", "stop" }, { "liked", "like" },
                { "bigger", "big" }, { "wider", "wide" }, { "hotter", "hot" }, { "happiest", "happy" }, { "tallest", "tall" },
                { "widest", "wide" }, { "making", "make" }, { "walking", "walk" },
                { "quickly", "quick" }, { "happily", "happy" }, { "fully", "full" }, { "truly", "true" } };
        for (String[] c : cases)
            assertEquals(c[0], c[1], core.getWordAtIdx(core.search(c[0])));
        EnglishGrammaMatch match = (EnglishGrammaMatch) core.getAugmentedSearch();
        for (int process = 0; process < 5; process++)
            assertEquals(-1, match.checkProcess("quickness", process));
        assertEquals("party", core.getWordAtIdx(core.search("parties")));
        // Upper-case "PARTIES" is not stemmed and falls back to the closest entry, particle, as
        // does "parties" once augmented search is off.
        assertEquals("particle", core.getWordAtIdx(core.search("PARTIES")));
        core.setEnableAugmentedSearch(false);
        assertEquals("particle", core.getWordAtIdx(core.search("parties")));
    }
}
