/*
 * Reads a dictionary's .idx and .dat files from a directory under external storage. The
 * constructor builds both paths once from the storage root, an optional directory and a file name.
 * Opening a buffered stream or a read-only RandomAccessFile stores the handle by type so
 * closeInput can close and clear it, and getFile returns the resolved File.
 */
package com.alrono.dictionary.db;

import android.os.Environment;

import com.alrono.config.DictConfig;
import com.alrono.dictionary.core.DictionaryCore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class AndroidSdDB extends Database
{
    private static final String EXTENSION_IDX = ".idx";
    private static final String EXTENSION_DATA = ".dat";

    private File idxFile;
    private File dataFile;
    
    private InputStream idxInput;
    private InputStream dataInput;
    private RandomAccessFile idxRandom;
    private RandomAccessFile dataRandom;
    
    private String dirName;
    private String dirFilename;
    
    public AndroidSdDB(String dbName, String dir, String filename)
    {
    	super(true, dbName);
    	
    	StringBuilder sb = new StringBuilder();
    	sb.append(Environment.getExternalStorageDirectory());
    	sb.append(File.separator);
    	// A null or empty dir adds nothing after the separator; a dir that does not start with a
    	// slash or backslash gets a leading slash.
    	if (dir == null || dir.equals(""))
    		dir = "";
    	else
    	{
    		if ( dir.charAt(0)=='/' || dir.charAt(0) == '\\')
    			;
    		else
    			dir = "/" + dir;
    	}
    	dirName = sb.append(dir).toString();
        // filename must be non-empty, because its first character is read. A leading slash or
        // backslash is kept; otherwise one is prepended.
        if (filename.charAt(0)=='/' || filename.charAt(0) == '\\')
        	;
        else
        	filename = "/" + filename;
        
    	// With storage root S, dir "dict" and filename "en", this yields S + "/" + "/dict" +
    	// "/en", so the files are S//dict/en.idx and S//dict/en.dat.
    	dirFilename = dirName + filename;
    	
        idxFile = new File(dirFilename + EXTENSION_IDX);
        dataFile = new File(dirFilename + EXTENSION_DATA);
    }

    @Override
    public InputStream openInput(int type) throws IOException
    {
        DictionaryCore.debugFileAccessCount++;
        InputStream in = new BufferedInputStream(new FileInputStream(type == TYPE_IDX ? idxFile : dataFile), DictConfig.IO_BUFFERED_READ_SIZE);
        // Only the most recent stream of each type is remembered for closeInput.
        if (type == TYPE_IDX)
            idxInput = in;
        else
            dataInput = in;
        return in;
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
        // Each handle is set to null after closing, so the call can be repeated with no effect.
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
    
    public File getFile(int type)
    {
    	// Any type other than TYPE_IDX returns the data file.
    	return type == TYPE_IDX ? idxFile : dataFile;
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
