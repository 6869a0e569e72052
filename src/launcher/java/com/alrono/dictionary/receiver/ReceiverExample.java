/*
 * Runs the receiver library's query path inside Robolectric on the test thread. A
 * DictionaryServiceHandler sends each query, and the service intent it starts is taken from the
 * shadow application. That intent is answered here by a DictionaryCore reading dictionary files
 * copied out of StubServer, and the answer is delivered by starting QueryResultReceiver. Each word
 * is queried and answered before the next one is sent, so at most one started intent is ever
 * pending.
 */
package com.alrono.dictionary.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alrono.dictionary.core.DictionaryCore;
import com.alrono.dictionary.core.EnglishGrammaMatch;
import com.alrono.dictionary.db.AndroidFileSysDB;
import com.alrono.dictionary.wnfree.DictionaryLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import stubhost.StubServer;

/**
 * The client library as another app uses it, in the host Robolectric: it queries each word of
 * -Dwords and prints the entries it receives. The dictionary service's part is played here with
 * the lookup core over the stub host's dictionary data.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverExample {
    public static void main(String[] args) {
        // runInHost runs this class's @Test methods and exits the JVM with 0 on success and 1 on
        // any failure.
        DictionaryLauncher.runInHost(ReceiverExample.class);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The core is opened before any query, so every answer below can look up a word right
        // away.
        DictionaryCore core = openStubDictionary();

        DictionaryHandler handler = new DictionaryServiceHandler();
        handler.setContext(app);
        handler.setQueryResultListener(new QueryResultListener() {
            public void resultReceived(Explanation exp) {
                // A result whose exact-match flag is false is labelled as the closest entry rather
                // than the queried word.
                System.out.println(exp.getWord() + (exp.isExactMatch() ? "" : " (closest entry)"));
                for (int i = 0; i < exp.size(); i++) {
                    ExplanationEntry entry = exp.getExplanationEntry(i);
                    System.out.println("  " + (i + 1) + ". " + entry.getPartOfSpeech() + ": " + entry.getDefinition());
                    // Only the extra kinds the entry contains are printed, always in the order
                    // example, synonym, antonym, each on its own indented line.
                    for (int type : new int[] { ExplanationEntry.EXAMPLE, ExplanationEntry.SYNONYM, ExplanationEntry.ANTONYM })
                        if (entry.contains(type))
                            System.out.println("     " + entry.get(type));
                }
            }
        });
        // With no -Dwords the words wolf and happy are used. Each comma-separated word is trimmed
        // before it is queried.
        for (String word : System.getProperty("words", "wolf,happy").split(",")) {
            handler.queryDictionary(word.trim(), null);
            // The query is expected to have started a service, and its intent is taken and
            // answered at once. If a query started nothing, answer receives a null intent.
            answer(core, shadowOf(app).getNextStartedService());
        }
        // The handler is finished before the core it was fed from is closed.
        handler.finish();
        core.close();
    }

    /** The lookup core over the dictionary files the stub host serves. */
    static DictionaryCore openStubDictionary() throws Exception {
        StubServer server = new StubServer();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Both the index and the data file are copied into the app's files directory, where the
        // AndroidFileSysDB below reads them.
        for (String name : new String[] { "enen.idx", "enen.dat" }) {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            out.write(server.get(StubServer.DICTIONARY_PATH + name));
            out.close();
        }
        DictionaryCore core = new DictionaryCore();
        core.init(RuntimeEnvironment.getApplication(), new AndroidFileSysDB("enen", false, dir.getPath(), "enen"), false);
        core.setAugmentedSearch(new EnglishGrammaMatch());
        // Setting the augmented-search matcher does not enable it; the separate call to
        // setEnableAugmentedSearch turns it on.
        core.setEnableAugmentedSearch(true);
        return core;
    }

    /** The dictionary service's part: looks the queried word up and sends the result to QueryResultReceiver. */
    static void answer(DictionaryCore core, Intent query) throws Exception {
        String word = query.getStringExtra(DictionaryServiceConst.SERVICE_QUERY);
        // search gives the index of the entry to return, which may be a closest entry. Whether the
        // word itself exists is checked separately with searchExactMatch, where any index of 0 or
        // more counts as an exact match.
        int idx = core.search(word);
        Intent result = new Intent(RuntimeEnvironment.getApplication(), QueryResultReceiver.class)
                .putExtra(DictionaryServiceConst.QUERY_RESULT, core.getExplanationDataAtIdx(idx))
                .putExtra(DictionaryServiceConst.QUERY_RESULT_ENCODING, core.getEncoding())
                .putExtra(DictionaryServiceConst.QUERY_RESULT_COMPRESSION, core.getCompressionMethod())
                .putExtra(DictionaryServiceConst.QUERY_RESULT_EXACT_MATCH, core.searchExactMatch(word) >= 0);
        // Builds QueryResultReceiver as a service with the result intent, then runs its create and
        // a start command with flags 0 and start id 1.
        Robolectric.buildService(QueryResultReceiver.class, result).create().startCommand(0, 1);
    }
}
