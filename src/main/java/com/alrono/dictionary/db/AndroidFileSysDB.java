/*
 * Reads a dictionary stored as a pair of files, name.idx and name.dat, in a directory on the
 * device's file system. The constructors only work out the two paths. Opening either file as a
 * buffered stream or as a read-only RandomAccessFile records the handle for its type, and
 * closeInput closes and forgets both handles for that type.
 */
package com.alrono.dictionary.db;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.alrono.config.DictConfig;
import com.alrono.dictionary.core.DictionaryCore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class AndroidFileSysDB extends Database
{
    private static final String EXTENSION_IDX = ".idx";
    private static final String EXTENSION_DATA = ".dat";
    
    private File idxFile;
    private File dataFile;
    
    private InputStream idxInput;
    private InputStream dataInput;
    private RandomAccessFile idxRandom;
    private RandomAccessFile dataRandom;
    
    private AndroidFileSysDB(String dbName, String parentPath, String dirName, String filename)
    {
    	super(true, dbName);
	  	File dir;
	  	
		// A null or empty dirName puts the files directly in parentPath.
		if (dirName == null || dirName.equals(""))
			dir = new File(parentPath);
		else
			dir = new File(parentPath, dirName);
		idxFile = new File(dir, filename + EXTENSION_IDX);
		dataFile = new File(dir, filename + EXTENSION_DATA);
		Log.d("AndroidFileSysDB", "Dictionary.init(), idxFile = " + idxFile + ", dataFile = " + dataFile);
    }
    
    public AndroidFileSysDB(String dbName, Context context, String dirName, String filename)
    {
	    // Targets the app's private files directory, built from its package name.
	    this(dbName, "/data/data/" + context.getPackageName() + "/files", dirName, filename);
    }
    
    public AndroidFileSysDB(String dbName, boolean isExternalPath, String dirName, String filename)
    {
        // When external, dirName becomes a subdirectory of the external storage root. Otherwise
        // dirName is itself the parent path and no subdirectory is added; for example, false with
        // dirName "/x" and filename "en" gives /x/en.idx and /x/en.dat.
        this(dbName, 
            isExternalPath ? Environment.getExternalStorageDirectory().getAbsolutePath() : dirName,
            isExternalPath ? dirName : null, 
            filename);
    }

	@Override
	public boolean resourceExists()
	{
		return idxFile.exists() && dataFile.exists();
	}
	
	@Override
	public boolean resourceExists(int type)
	{
		return (type == TYPE_IDX ? idxFile : dataFile).exists();
	}


	@Override
	public void closeInput(int type) throws IOException
	{
		// Each handle is set to null after closing, so a repeated call does nothing.
		if (type == TYPE_IDX)
		{
			if (idxInput != null)
			{
				idxInput.close();
				idxInput = null;
			}
			if (idxRandom != null)
			{
				idxRandom.close();
				idxRandom = null;
			}
		}
		else
		{
			if (dataInput != null)
			{
				dataInput.close();
				dataInput = null;
			}
			if (dataRandom != null)
			{
				dataRandom.close();
				dataRandom = null;
			}
		}
	}

	@Override
	public InputStream openInput(int type) throws IOException
	{
	    DictionaryCore.debugFileAccessCount++;
		InputStream in = new BufferedInputStream(new FileInputStream(type == TYPE_IDX ? idxFile : dataFile), DictConfig.IO_BUFFERED_READ_SIZE);
		// Only the latest stream of each type is kept, and that is the one closeInput closes.
		if (type == TYPE_IDX)
			idxInput = in;
		else
			dataInput = in;
		return in;
	}
	
	@Override
	public String toString()
	{
		return "idxFile=" + idxFile + ", dataFile=" + dataFile;
	}

	@Override
	public RandomAccessFile openRandomAccessFile(int type) throws IOException
	{
	    DictionaryCore.debugFileAccessCount++;
	    
	    if ( type == TYPE_IDX )
	    {
	        idxRandom = new RandomAccessFile(idxFile, "r"); // read only
	        return idxRandom;
	    }
	    else if ( type == TYPE_DATA )
	    {
	        dataRandom = new RandomAccessFile(dataFile, "r"); // read only
	        return dataRandom;
	    }
	    else
	        throw new IllegalArgumentException();
	}
}
