/*
 * Maps a category code 0 to 5 to its filename; any other code throws
 * ArrayIndexOutOfBoundsException.
 */
package com.alrono.config;

public class DBNames {
    private static final String[] FILENAMES = new String[] { "entc_v11" , "tcen_v11", "tctc_v11", "ensc_v11", "scen_v11", "scsc_v11" };
    
    public static String getDbFilenameUntranslatedData(int category) {
        return FILENAMES[category];
    }
}
