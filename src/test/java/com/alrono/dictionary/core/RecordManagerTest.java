/*
 * Tests DefaultRecordManager's word records (saving and reloading, the size limit, replacing a
 * word re-added in another case, auto sorting) and a compound manager that chains several managers
 * under dictionary ids.
 */
package com.alrono.dictionary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {
    Context ctx = RuntimeEnvironment.getApplication();

    DefaultRecordManager records(int limit, boolean autoSort) throws Exception {
        // Gives the data directory free blocks under Robolectric's StatFs shadow before each
        // manager is built.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 100, 100);
        // A second manager on the same file name reads back what the first one saved.
        return new DefaultRecordManager(ctx, "UTF-8", "test.rec", limit, true, autoSort);
    }

    /**
     * Renders every record as word:dbIndex, separated by spaces.
     */
    static String words(RecordManager rm) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rm.size(); i++)
            sb.append(i == 0 ? "" : " ").append(rm.getWord(i)).append(':').append(rm.getDbIndex(i));
        return sb.toString();
    }

    @Test
    public void recordsAreSavedAndLoaded() throws Exception {
        DefaultRecordManager rm = records(3, false);
        rm.add(5, "Alpha", "first");
        rm.add(3, "beta", "second");
        // A 200-character word checks that long words survive the save and load.
        String longWord = new String(new char[200]).replace('\0', 'w');
        rm.add(8, longWord, "");
        rm.save();
        DefaultRecordManager loaded = records(3, false);
        assertEquals("Alpha:5 beta:3 " + longWord + ":8", words(loaded));
        assertEquals("second", loaded.getDefinition(1));
        // Looking up by word ignores case.
        assertEquals(3, loaded.getDbIndex("BETA"));
        assertFalse(loaded.isModified());
    }

    @Test
    public void theOldestIsEvictedAtTheLimitAndReAddingMovesAWord() throws Exception {
        DefaultRecordManager rm = records(3, false);
        rm.add(5, "alpha", "a");
        rm.add(3, "beta", "b");
        rm.add(9, "gamma", "c");
        // Re-adding "Beta" drops the old beta and appends it at the end, with no duplicate.
        rm.add(3, "Beta", "b");
        assertEquals("alpha:5 gamma:9 beta:3", words(rm));
        // At the limit of 3, adding delta evicts alpha, the oldest record.
        rm.add(7, "delta", "d");
        assertEquals("gamma:9 beta:3 delta:7", words(rm));
        assertFalse(rm.contains("alpha"));
        assertFalse(rm.contains(5));
        assertTrue(rm.full());
        // GAMMA replaces gamma's record, so index 4 is present and index 9 is gone.
        rm.add(4, "GAMMA", "c");
        assertTrue(rm.contains(4));
        assertFalse(rm.contains(9));
        rm.removeAll();
        assertFalse(rm.contains("gamma"));
        assertFalse(rm.contains(9));
        assertFalse(rm.hasRecords());
    }

    @Test
    public void autoSortKeepsRecordsInIndexOrder() throws Exception {
        DefaultRecordManager rm = records(8, true);
        rm.add(9, "nine", "");
        rm.add(3, "three", "");
        rm.add(5, "five", "");
        // With autoSort, records stay in ascending database index whatever the order they were
        // added.
        assertEquals("three:3 five:5 nine:9", words(rm));
        assertEquals(2, rm.getWordIndex("nine"));
    }

    @Test
    public void compoundManagersMapCombinedPositionsOntoTheirMembers() throws Exception {
        DefaultRecordManager first = new DefaultRecordManager(ctx, "UTF-8", "a.rec", 8, false, false);
        DefaultRecordManager second = new DefaultRecordManager(ctx, "UTF-8", "b.rec", 8, false, false);
        first.add(1, "a", null);
        first.add(2, "b", null);
        second.add(3, "c", null);
        second.add(4, "d", null);
        second.add(5, "e", null);
        DefaultCompoundRecordManager all = new ReverseUnifiedRecordManager();
        all.addRecordManager(first, 5);
        all.addRecordManager(second, 7);
        // The combined view lists the first manager's records, then the second's, with positions
        // running across both.
        assertEquals("a:1 b:2 c:3 d:4 e:5", words(all));
        assertEquals(3, all.getWordIndex("d"));
        assertEquals("e", all.getLastWord());
        // A word's dict id is the id its manager was added with.
        assertEquals(5, all.getDictIdAtIdx("b"));
        assertEquals(7, all.getDictIdAtIdx("c"));
        // Combined position 2 is the second manager's first record, c, and removing it returns the
        // word.
        assertEquals("c", all.removeByRecordIdx(2));
        assertEquals("a:1 b:2 d:4 e:5", words(all));
        // setCurrentDict picks which member receives new adds, so f goes to the manager with id 7.
        all.setCurrentDict(7);
        all.add(6, "f", null);
        assertEquals(7, all.getDictIdAtIdx("f"));
        assertEquals("f", all.getLastWord());
    }
}
