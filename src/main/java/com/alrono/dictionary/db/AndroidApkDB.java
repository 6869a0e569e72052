/*
 * Serves a dictionary's index and data from two raw resources packaged with the app, chosen by
 * resource id. Random access is declared unsupported through the superclass flag.
 */
package com.alrono.dictionary.db;

import android.content.res.Resources;

import com.alrono.config.DictConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class AndroidApkDB extends Database
{
    private int idxResId;
    private int datResId;
    
    private Resources resource;
    
    public AndroidApkDB(String dbName, Resources resource, int idx, int data)
    {
        super(false, dbName);
        this.resource = resource;
        this.idxResId = idx;
        this.datResId = data;
    }
    
	@Override
	public boolean resourceExists()
	{
		return true;
	}
	
	@Override
	public boolean resourceExists(int type)
	{
		return true;
	}

	@Override
	public void closeInput(int type) throws IOException
	{
		// Streams are not tracked here, so closing them is left to whoever holds them.
		return;
	}

	@Override
	public InputStream openInput(int type) throws IOException
	{
		// Any type other than TYPE_IDX opens the data resource.
		return new BufferedInputStream( resource.openRawResource(type == TYPE_IDX ? idxResId : datResId), DictConfig.IO_BUFFERED_READ_SIZE );
	}
	
	public RandomAccessFile openRandomAccessFile(int type) throws IOException
	{
		throw new UnsupportedOperationException();
	}
}
