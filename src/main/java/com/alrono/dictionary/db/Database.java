/*
 * Base for dictionary storage backends that each supply an index stream and a data stream,
 * selected by TYPE_IDX or TYPE_DATA. It also holds shared constants for database types, direction
 * categories and locales. A class-wide page size sets the buffer used by openBufferedDataInput.
 */
package com.alrono.dictionary.db;

import com.alrono.config.DictConfig;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public abstract class Database
{
    public static final int DB_TYPE_EN_TC = 0;
    public static final int DB_TYPE_TC_EN = 1;
    public static final int DB_TYPE_TC_TC = 2;
    public static final int DB_TYPE_EN_SC = 3;
    public static final int DB_TYPE_SC_EN = 4;
    public static final int DB_TYPE_SC_SC = 5;
    
    /**
     * Categories are the direction or mode values that DBChooser maps to database names and ids;
     * DefaultDBChooser has no mapping for DB_CATEGORY_EN_EN.
     */
    public static final int DB_CATEGORY_EN_CH = 0;
    public static final int DB_CATEGORY_CH_EN = 1;
    public static final int DB_CATEGORY_CH_CH = 2;
    public static final int DB_CATEGORY_EN_EN = 1000;
    
    public static final String DB_NAME_TYPE_EN_TC = "enen";
    public static final String DB_NAME_TYPE_TC_EN = "enen";
    
    public static final int LOCALE_SC = 0;
    public static final int LOCALE_TC = 1;
    public static final int LOCALE_EN = 2;
    
    public static final int TYPE_IDX = 0;
    public static final int TYPE_DATA = 1;
    
    /**
     * Shared by every instance; setPageSize affects only streams opened afterwards.
     */
    static int _pageSize = DictConfig.DEFAULT_PAGE_SIZE;
    
    public static void setPageSize(int pageSize)
    {
        _pageSize = pageSize;
    }
    /**
     * Translates a DB type to its standard DB index.
     */
    public static int translateIndex(int idx)
    {
        // Each known type maps to its own value, for example DB_TYPE_SC_EN gives 4; any other
        // value throws IllegalArgumentException.
        switch (idx)
        {
            case (DB_TYPE_EN_TC) : return 0;
            case (DB_TYPE_TC_EN) : return 1;
            case (DB_TYPE_TC_TC) : return 2;
            case (DB_TYPE_EN_SC) : return 3;
            case (DB_TYPE_SC_EN) : return 4;
            case (DB_TYPE_SC_SC) : return 5;
            default : throw new IllegalArgumentException();
        }
    }
    private String dbName;
    private boolean supportRandomAccessFile = false;
    
	public Database(boolean supportRandomAccess, String dbName)
	{
	    this.supportRandomAccessFile = supportRandomAccess;
	    this.dbName = dbName;
	}
	
	public String getDbName()
	{
	    return this.dbName;
	}

	public abstract boolean resourceExists();
	public abstract boolean resourceExists(int type);

	/**
	 * @param type TYPE_IDX or TYPE_DATA
	 */
	public abstract InputStream openInput(int type) throws IOException;

	/**
	 * @param type TYPE_IDX or TYPE_DATA
	 */
	public DataInputStream openBufferedDataInput(int type) throws IOException
	{
		// Adds a page-sized buffer on top of whatever stream the subclass returns.
		return new DataInputStream( new BufferedInputStream(openInput(type), _pageSize) );
	}
	
    /**
     * @param type TYPE_IDX or TYPE_DATA
     */
    public DataInputStream openDataInput(int type) throws IOException
    {
        // Adds no buffering beyond what the subclass applies.
        return new DataInputStream( openInput(type) );
    }
    
    /**
     * @param type TYPE_IDX or TYPE_DATA
     */
    public abstract void closeInput(int type) throws IOException;

	public abstract RandomAccessFile openRandomAccessFile(int type) throws IOException;
	
	/**
	 * Check this before calling openRandomAccessFile; AndroidApkDB is built with false and throws
	 * from that method.
	 */
	public boolean supportRandomAccessFile()
	{
	    return supportRandomAccessFile;
	}
}
