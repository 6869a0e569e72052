/*
 * Robolectric tests of how DictionaryServiceHandler turns calls into intents: startDictionary and
 * startService start activities, while queryDictionary, searchDictionary and finish start the
 * dictionary service, and each control key and value becomes an extra. Without a context the
 * sending calls throw IllegalStateException, and stopService quietly sends nothing.
 */
package com.alrono.dictionary.receiver;

import static com.alrono.dictionary.receiver.DictionaryServiceConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class DictionaryServiceHandlerTest {
    Application app;
    DictionaryServiceHandler handler = new DictionaryServiceHandler();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The handler needs a context before it sends anything; shadowOf(app) records the
        // activities and services it starts.
        handler.setContext(app);
    }

    /**
     * Takes alternating keys and values, so it needs an even number of arguments.
     */
    static Hashtable<String, String> controls(String... keyValues) {
        Hashtable<String, String> t = new Hashtable<String, String>();
        for (int i = 0; i < keyValues.length; i += 2)
            t.put(keyValues[i], keyValues[i + 1]);
        return t;
    }

    @Test
    public void startDictionaryPutsEachControlInTheIntent() {
        // GRAMMAR with ENABLE becomes CONTROL_ENABLE_GRAMMAR under CONTROL, TEST with DISABLE
        // becomes TEST_DISABLE, and the CONTROL_DB value is parsed to the int 1.
        handler.startDictionary(controls(GRAMMAR, ENABLE, TEST, DISABLE, CONTROL_DB, "1"));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(DICTIONARY_ACTION_NAME, i.getComponent().getClassName());
        assertEquals(CONTROL_ENABLE_GRAMMAR, i.getStringExtra(CONTROL));
        assertEquals(TEST_DISABLE, i.getStringExtra(TEST));
        assertEquals(1, i.getIntExtra(CONTROL_DB, -1));

        // Swapping the values maps each control to the opposite constant.
        handler.startDictionary(controls(GRAMMAR, DISABLE, TEST, ENABLE));
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(CONTROL_DISABLE_GRAMMAR, i.getStringExtra(CONTROL));
        assertEquals(TEST_ENABLE, i.getStringExtra(TEST));
    }

    @Test
    public void aBadControlValueIsRejected() {
        try {
            // A value that is neither enable nor disable throws IllegalArgumentException before
            // any intent is started.
            handler.startDictionary(controls(GRAMMAR, "maybe"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startServiceStartsTheQueryStarter() {
        // Null controls are accepted here.
        handler.startService(null);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, i.getAction());
        assertEquals(DICTIONARY_QUERY_STARTER, i.getComponent().getClassName());
    }

    @Test
    public void queriesSearchesAndStopGoToTheDictionaryService() {
        // A query uses the action SERVICE_TYPE_QUERY, names the request type under SERVICE, and
        // puts the word under that same key.
        handler.queryDictionary("wolf", controls(GRAMMAR, DISABLE));
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(SERVICE_TYPE_QUERY, i.getAction());
        assertEquals(SERVICE_QUERY, i.getStringExtra(SERVICE));
        assertEquals("wolf", i.getStringExtra(SERVICE_QUERY));
        assertEquals(CONTROL_DISABLE_GRAMMAR, i.getStringExtra(CONTROL));

        // A search takes null controls and puts the word under SERVICE_SEARCH.
        handler.searchDictionary("happy", null);
        i = shadowOf(app).getNextStartedService();
        assertEquals(SERVICE_SEARCH, i.getStringExtra(SERVICE));
        assertEquals("happy", i.getStringExtra(SERVICE_SEARCH));

        // finish sends the stop request to the service, then drops the context.
        handler.finish();
        assertEquals(SERVICE_STOP, shadowOf(app).getNextStartedService().getStringExtra(SERVICE));
        assertNull(handler.getContext());
    }

    @Test
    public void withoutAContextNothingIsSent() {
        handler.setContext(null);
        for (Runnable call : new Runnable[] {
                () -> handler.startDictionary(null), () -> handler.startService(null),
                () -> handler.queryDictionary("wolf", null), () -> handler.searchDictionary("wolf", null) })
            try {
                call.run();
                fail();
            } catch (IllegalStateException expected) {
            }
        // stopService does not throw without a context, and neither it nor the rejected calls
        // start anything.
        handler.stopService();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
