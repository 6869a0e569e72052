/*
 * Tests QueryResultReceiver by building query-result intents and running them through the receiver
 * as a Robolectric service, then checking the Explanation that a registered listener gets. Each
 * intent carries the entry bytes, the text encoding, a compression method and an exact-match flag.
 * Entries come from DictionaryWriter, or are written by hand for QuickLZ. Each test calls listen()
 * before deliver(), so the first result is at received.get(0). The listener and the removeHtml
 * flag are static on the receiver, so tearDown clears both and no test's state reaches another.
 */
package com.alrono.dictionary.receiver;

import static com.alrono.dictionary.receiver.DictionaryServiceConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubhost.DictionaryWriter;

@RunWith(RobolectricTestRunner.class)
public class QueryResultReceiverTest {
    /**
     * Filled by the listener in arrival order. JUnit makes a new instance for each test method, so
     * every test starts with an empty list.
     */
    final List<Explanation> received = new ArrayList<Explanation>();

    @After
    public void tearDown() {
        // The listener is static. Left set, it would keep adding to an earlier test's list.
        QueryResultReceiver.setListener(null);
        QueryResultReceiver.removeHtml = false;
    }

    void listen() {
        // Must be registered before deliver(). The tests read received.get(0) right after
        // deliver() returns, so the result reaches the listener during the start command.
        QueryResultReceiver.setListener(new QueryResultListener() {
            public void resultReceived(Explanation exp) {
                received.add(exp);
            }
        });
    }

    /**
     * compression is 0 for uncompressed data or one of the CONTROL_FLAG_COMPRESS_METHOD constants.
     * exact travels as QUERY_RESULT_EXACT_MATCH and comes back through isExactMatch().
     */
    static void deliver(byte[] result, int compression, boolean exact) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), QueryResultReceiver.class)
                .putExtra(QUERY_RESULT, result).putExtra(QUERY_RESULT_ENCODING, "UTF-8")
                .putExtra(QUERY_RESULT_COMPRESSION, compression).putExtra(QUERY_RESULT_EXACT_MATCH, exact);
        // create() followed by startCommand with flags 0 and start id 1 handles this one intent
        // before the method returns.
        Robolectric.buildService(QueryResultReceiver.class, i).create().startCommand(0, 1);
    }

    /**
     * Each sense has five fields in order: part of speech, definition, example, synonym, antonym.
     * An empty string reads back as an absent field, as hasSynonym() and hasExample() show below.
     */
    static final String[] NOUN = { "noun", "a <b>wild</b> <i>dog</i>", "the wolf howled", "", "" };
    static final String[] VERB = { "verb", "eat hastily", "", "wolf down", "nibble" };

    @Test
    public void plainResultBecomesTheExplanation() throws Exception {
        listen();
        deliver(DictionaryWriter.entry("wolf", Arrays.asList(NOUN, VERB), false), 0, true);
        Explanation exp = received.get(0);
        assertEquals("wolf", exp.getWord());
        assertTrue(exp.isExactMatch());
        // Two senses passed in give two entries, in the same order.
        assertEquals(2, exp.size());
        ExplanationEntry noun = exp.getExplanationEntry(0), verb = exp.getExplanationEntry(1);
        assertEquals("noun", noun.getPartOfSpeech());
        // Tags are kept as they are, because removeHtml is false here.
        assertEquals("a <b>wild</b> <i>dog</i>", noun.getDefinition());
        assertEquals("the wolf howled", noun.getExample());
        assertFalse(noun.hasSynonym());
        assertEquals("eat hastily", verb.getDefinition());
        assertFalse(verb.hasExample());
        assertEquals("wolf down", verb.getSynonym());
        assertEquals("nibble", verb.getAntonym());
    }

    @Test
    public void jzlibResultOfALongEntryIsInflated() throws Exception {
        StringBuilder longDefinition = new StringBuilder();
        // Grows the definition past 6000 characters of varied hex text so the entry is long. The
        // entry built with true is paired below with the JZLIB method.
        for (int i = 0; longDefinition.length() < 6000; i++)
            longDefinition.append(Integer.toHexString(i * 7919)).append(i % 3 == 0 ? ", " : " ");
        String[] sense = { "noun", longDefinition.toString(), "a long example", "", "" };
        listen();
        deliver(DictionaryWriter.entry("long", Arrays.asList(sense, VERB), true), CONTROL_FLAG_COMPRESS_METHOD_JZLIB, false);
        Explanation exp = received.get(0);
        // exact is false here, which checks that the flag passes through unchanged.
        assertFalse(exp.isExactMatch());
        assertEquals(longDefinition.toString(), exp.getExplanationEntry(0).getDefinition());
        assertEquals("a long example", exp.getExplanationEntry(0).getExample());
        assertEquals("nibble", exp.getExplanationEntry(1).getAntonym());
    }

    @Test
    public void quickLzResultIsDecompressed() {
        byte[] result = {
                3, 'c', 'a', 'b', 1, 0, 0x20, // word "cab", one entry, mask: definition
                0, 13, // QuickLZ block size
                0x4d, 13, 10, // header: compressed at level 3, 13 bytes, 10 when decompressed
                0x10, 0, 0, (byte) 0x80, // four literals, then a match
                9, 'a', 'b', 'c', (byte) 0xce, 0 }; // "abc" repeated from 3 back, 6 long
        listen();
        deliver(result, CONTROL_FLAG_COMPRESS_METHOD_QUICKLZ, true);
        // The one entry's definition is the decompressed text.
        assertEquals("abcabcabc", received.get(0).getExplanationEntry(0).getDefinition());
    }

    @Test
    public void quickLzMethodTakesZlibWhenTheFirstMaskSaysSo() throws Exception {
        // Built the same way as the JZLIB test's entry. With the flag set below, the receiver must
        // inflate it even though QuickLZ is the method named in the intent.
        byte[] result = DictionaryWriter.entry("wolf", Collections.singletonList(VERB), true);
        result[6] |= (byte) 0x80; // the first mask's high byte: Explanation.ExpJZLIB_ZIPPED
        listen();
        deliver(result, CONTROL_FLAG_COMPRESS_METHOD_QUICKLZ, true);
        assertEquals("wolf down", received.get(0).getExplanationEntry(0).getSynonym());
    }

    @Test
    public void removeHtmlStripsTheTags() throws Exception {
        // This handler is never given to the receiver. The stripping seen below shows that
        // setRemoveHtml changes state the receiver shares, which tearDown resets.
        DictionaryServiceHandler handler = new DictionaryServiceHandler();
        handler.setRemoveHtml(true);
        listen();
        deliver(DictionaryWriter.entry("wolf", Collections.singletonList(NOUN), false), 0, true);
        // NOUN's tagged definition loses its tags but keeps their text.
        assertEquals("a wild dog", received.get(0).getExplanationEntry(0).getDefinition());
    }
}
