/*
 * Builds a Database for a dictionary name and category, choosing the storage backend from a static
 * config type. getInstance reads the shared statics directly, so callers must first call
 * setConfigType. Depending on the chosen type, they must also call setUpFileSysContext,
 * setUpFileSysDir and setDBChooser.
 */
package com.alrono.config;

import android.content.Context;

import com.alrono.dictionary.db.AndroidApkDB;
import com.alrono.dictionary.db.AndroidFileSysDB;
import com.alrono.dictionary.db.DBChooser;
import com.alrono.dictionary.db.Database;

public class DatabaseFactory {
    public static final int CONFIG_TYPE_APK = 0;
    public static final int CONFIG_TYPE_SDCARD = 1;
    public static final int CONFIG_TYPE_APP_DATAFILE = 2;
    public static final int CONFIG_TYPE_RANDOM_SYSTEM_DIR = 3;
    
    private static String theDir;
    private static Context theContext;
    /**
     * Stays -1 until setConfigType runs; no case in getInstance matches -1, so it returns null.
     */
    private static int configType = -1;
    private static DBChooser dbChooser;

    public static Database getInstance(String dictionaryName, int dbCategory) {
        Database db = null;
        switch (configType) {
        // The APK case needs theContext to be set. The three file-system cases take the file name
        // from dbChooser and pass theDir. They differ only in passing true, the context, or false
        // as the second argument.
        case CONFIG_TYPE_APK: db = new AndroidApkDB(dictionaryName, theContext.getResources(), remap(dbCategory, 0), remap(dbCategory, 1)); break;
        case CONFIG_TYPE_SDCARD: db = new AndroidFileSysDB(dictionaryName, true, theDir, dbChooser.getDatabaseName(dbCategory)); break;
        case CONFIG_TYPE_APP_DATAFILE: db = new AndroidFileSysDB(dictionaryName, theContext, theDir, dbChooser.getDatabaseName(dbCategory));  break;
        case CONFIG_TYPE_RANDOM_SYSTEM_DIR: db = new AndroidFileSysDB(dictionaryName, false, theDir, dbChooser.getDatabaseName(dbCategory));  break;
        }
        return db;
    }

    public static void setDBChooser(DBChooser chooser) {
        dbChooser = chooser;
    }
    
    public static void setConfigType(int _configType) {
        configType = _configType;
    }
    
    public static void setUpFileSysDir(String _theDir) {
        theDir = _theDir;
    }
    
    public static void setUpFileSysContext(Context _theContext) {
        theContext = _theContext;
    }

    private static int remap(int dbCategory, int dataType) {
        switch (dbCategory) {

        default: return  -1;
        }
    }

    /**
     * Returns true only for the ENTC, TCEN and TCTC codes (0, 1, 2).
     */
    public static boolean isValidDbCategory(int state) {
        switch (state){
        case Config.DB_TYPE_ENTC:
        case Config.DB_TYPE_TCEN:
        case Config.DB_TYPE_TCTC:
            return true;
        }
        return false;
    }

    private DatabaseFactory() {
    }
}
