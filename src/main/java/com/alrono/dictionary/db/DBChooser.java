/*
 * Chooses a dictionary database from a translation direction and the current locale. It keeps a
 * set of supported locales and a default locale id to fall back on.
 */
package com.alrono.dictionary.db;

import java.util.Locale;

public interface DBChooser
{
    public void setLocale(Locale locale);
    public String getDatabaseName(int direction);
    public int getDatabaseId(int direction);
    public int getLocaleId(Locale locale, boolean setIfNotSupported);
    public int getCurrentLocale();

    public void addLocale(Locale locale);
    public void removeLocale(Locale locale);
    public void setDefaultLocale(int locale);
}
