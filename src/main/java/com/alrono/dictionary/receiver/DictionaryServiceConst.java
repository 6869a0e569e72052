/*
 * Defines the shared strings that make up the Intent exchange between this client library and the
 * dictionary app. They cover component and action names for outgoing requests, extra keys and
 * accepted values for controls, and the extra keys under which the dictionary returns its encoded
 * result to QueryResultReceiver. Both sides must use these exact strings.
 */
package com.alrono.dictionary.receiver;

/**
 * Interface that pre-defines some parameters used/returned while using
 * the dictionary service.
 * 
 */
public interface DictionaryServiceConst {
    public static final String DICTIONARY_QUERY_STARTER = "com.alrono.dictionary.DictionaryQueryStarter";

    //
    // Control keys.
    public static final String CONTROL = "alrono.dict.ctrl";

    public static final String TEST = "alrono.dict.test";

    //-- control value details --//
    // test user.
    public static final String TEST_ENABLE = "alrono.dict.test.enable";

    public static final String TEST_DISABLE = "alrono.dict.test.disable";

    public static final String TEST_RESET = "alrono.dict.test.reset";

    public static final String EXTRA_TEST = "com.alrono.dictionary.test";

    public static final String DICTIONARY_ACTION_NAME = "com.alrono.dictionary.app.Dictionary";

    public static final String APK_PACKAGE = "com.alrono.dictionary.app";

    public static final String GRAMMAR = "alrono.dict.ctrl.grammar";

    // query with grammar fixing.
    public static final String CONTROL_ENABLE_GRAMMAR = "alrono.dict.ctrl.grammar_enable";

    // query without grammar fixing.
    public static final String CONTROL_DISABLE_GRAMMAR = "alrono.dict.ctrl.grammar_disable";

    public static final String CONTROL_GRAMMAR_RESET = "alrono.dict.ctrl.grammar.reset";

    public static final String CONTROL_DB = "alrono.dict.ctrl.db";

    public static final String CONTROL_DB_DEFAULT = "alrono.dict.ctrl.db.default";

    /**
     * ENABLE and DISABLE are the only values setupControls accepts for GRAMMAR and TEST. The
     * comparison is exact and case-sensitive, so "Yes" throws IllegalArgumentException.
     */
    public static final String ENABLE = "yes";

    public static final String DISABLE = "no";

    // Specifies compression method of result.
    // Default will be none.
    public static final String QUERY_RESULT_COMPRESSION = "alrono.dict.query.result_compression";

    /**
     * This byte-array extra holds the encoded result that Explanation.buildExplanation parses. If
     * it or the encoding extra is missing, the Explanation stays empty.
     */
    public static final String QUERY_RESULT = "alrono.dict.query.result";

    // Specifies the encoding of query result.
    public static final String QUERY_RESULT_ENCODING = "alrono.dict.query.result_encoding";

    public static final String QUERY_RESULT_EXACT_MATCH = "alrono.dict.query.result_exactmatch";

    // // // Control value details // // //
    public static final int EN_CH = 0;

    public static final int CH_EN = 1;

    public static final int CH_CH = 2;

    /**
     * These are the values of the QUERY_RESULT_COMPRESSION int extra. Any other value, including
     * the receiver's default of 0, means the body is read uncompressed.
     */
    public static final int CONTROL_FLAG_COMPRESS_METHOD_JZLIB = 0x8;

    public static final int CONTROL_FLAG_COMPRESS_METHOD_QUICKLZ = 0x10;

    /**
     * The value of this extra (SERVICE_SEARCH, SERVICE_QUERY or SERVICE_STOP) selects the
     * operation, and the word travels under that same operation key. All three use the
     * SERVICE_TYPE_QUERY action.
     */
    public static final String SERVICE = "alrono.dict.service";

    public static final String SERVICE_INVOKE_DICT = "alrono.dict.service.invokeDict";

    public static final String SERVICE_START = "alrono.dict.service.start";

    public static final String SERVICE_SEARCH = "alrono.dict.service.search";

    public static final String SERVICE_QUERY = "alrono.dict.service.query";

    public static final String SERVICE_STOP = "alrono.dict.service.stop";

    public static final String QUERY_RECEIVER = "com.alrono.dictionary.QUERY_RECEIVER";

    public static final String SERVICE_TYPE_SEARCH = "com.alrono.dictionary.DICTIONARY_SERVICE";

    public static final String SERVICE_TYPE_QUERY = "com.alrono.dictionary.DICTIONARY_QUERY";
}
