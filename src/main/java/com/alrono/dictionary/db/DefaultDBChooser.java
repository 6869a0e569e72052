/*
 * Maps locales to the LOCALE ids of Database, and direction categories to database names and type
 * ids. Only zh_CN and zh_TW get their own ids. A locale outside the supported set, which starts
 * with English alone, falls back to the default.
 */
package com.alrono.dictionary.db;

import java.util.HashSet;
import java.util.Locale;

public class DefaultDBChooser implements DBChooser
{
    private HashSet<Locale> locales = new HashSet<Locale>();
    private int curLocale;
    private int defaultLocale;
    
    public DefaultDBChooser(Locale locale, int default_)
    {
        locales.add(Locale.ENGLISH);
        // defaultLocale must be assigned before setLocale runs, because setLocale may return it.
        defaultLocale = default_;
        setLocale(locale);
    }
    public int getLocaleId(Locale locale, boolean setIfNotSupported)
    {
        int ret;
        // With setIfNotSupported false, the set is not checked; for example, an unlisted zh_TW
        // still yields LOCALE_TC, while setLocale would give the default.
        if ( setIfNotSupported && !locales.contains(locale) )
            ret = defaultLocale;
        else
        {
            String localeName = locale.toString();
            if ( localeName.equals("zh_CN") )
                ret = Database.LOCALE_SC;
            else if ( localeName.equals("zh_TW") )
                ret = Database.LOCALE_TC;
            else
                ret = defaultLocale;
        }

        return ret;
    }

    public void setLocale(Locale locale)
    {
        // curLocale changes only here, so addLocale or setDefaultLocale take effect on the next
        // call.
        curLocale = getLocaleId(locale, true);
    }
    
    @Override
    public String getDatabaseName(int direction)
    {
        String ret;
        switch ( direction ) 
        {
            case Database.DB_CATEGORY_EN_CH:
            	ret = Database.DB_NAME_TYPE_EN_TC;
            	break;
            case Database.DB_CATEGORY_CH_EN:
                // Both handled directions give the same name. DB_CATEGORY_CH_CH is rejected here,
                // although getDatabaseId accepts it.
                ret = Database.DB_NAME_TYPE_EN_TC;
                break;
            default:
                throw new IllegalArgumentException(direction + " is not a valid DB Type.");
        }
        return ret;
    }

    @Override
    public int getDatabaseId(int mode)
    {
        int ret = 0;

        switch ( mode )
        {
            case Database.DB_CATEGORY_EN_CH:
                ret = Database.DB_TYPE_EN_TC;
                break;
            case Database.DB_CATEGORY_CH_CH:
                ret = Database.DB_TYPE_TC_TC;
                break;
            case Database.DB_CATEGORY_CH_EN:
                ret = Database.DB_TYPE_TC_EN;
                break;
            default:
                // No category maps to a simplified Chinese type, and DB_CATEGORY_EN_EN throws.
                throw new IllegalArgumentException(mode + " is not a valid DB Type.");
        }
        return ret;
    }
    
    @Override
    public int getCurrentLocale()
    {
        return curLocale;
    }

    @Override
    public void addLocale(Locale locale)
    {
        locales.add(locale);
    }

    @Override
    public void removeLocale(Locale locale)
    {
        locales.remove(locale);
    }
    @Override
    public void setDefaultLocale(int locale)
    {
       defaultLocale = locale;
    }
}
