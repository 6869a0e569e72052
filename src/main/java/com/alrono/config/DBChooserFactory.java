/*
 * Keeps a default and a current DBChooser as shared static state, each built from a locale plus
 * the TC locale code; getLocale maps a locale code to a Locale.
 */
package com.alrono.config;

import com.alrono.dictionary.db.DBChooser;
import com.alrono.dictionary.db.Database;
import com.alrono.dictionary.db.DefaultDBChooser;

import java.util.Locale;

public class DBChooserFactory {

    /**
     * Declared before cur so that cur starts out as this already built chooser. getLocale returns
     * null if DEFAULT_LOCALE matches none of its cases.
     */
    private static DBChooser chooser = new DefaultDBChooser(DBChooserFactory.getLocale(Config.DEFAULT_LOCALE), Database.LOCALE_TC);
    private static DBChooser cur = chooser;

    public static void setCurrentDBChooser(DBChooser _cur) {
        cur = _cur;
    }

    public static DBChooser getCurrentDBChooser() {
        return cur;
    }

    public static DBChooser getDefaultDBChooser() {
        return chooser;
    }

    public static DBChooser getDBChooser(Locale l) {
        return new DefaultDBChooser(l, Database.LOCALE_TC);
    }

    /**
     * Rebuilds from Locale.getDefault(), not Config.DEFAULT_LOCALE, and discards any chooser set
     * through setCurrentDBChooser.
     */
    public static void reset() {
        chooser = new DefaultDBChooser(Locale.getDefault(), Database.LOCALE_TC);
        cur = chooser;
    }

    public static Locale getLocale(int l) {
        Locale loc = null;
        switch (l) {
            case Database.LOCALE_SC: loc = Locale.CHINA; break;
            case Database.LOCALE_TC: loc = Locale.TAIWAN; break;
            case Database.LOCALE_EN: loc = Locale.ENGLISH; break;
        }
        return loc;
    }

    private DBChooserFactory() {
    }
}
