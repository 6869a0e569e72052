/*
 * Serves a database from one local file: openInput opens a new FileInputStream on the path for any
 * type, and closeInput closes the last opened stream whatever resId is. The no-argument
 * resourceExists checks that the file exists, the typed one always returns false, and
 * openRandomAccessFile returns null.
 */
package com.alrono.dictionary.core;

import com.alrono.dictionary.db.Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class J2SeConfiguration extends Database
{
	File location;
	InputStream inputStream;
	public J2SeConfiguration(String location,String dbName)
	{
		super(true, dbName);
		this.location=new File(location);
	}
	
	@Override
	public void closeInput(int resId) throws IOException
	{
		inputStream.close();
	}

	@Override
	public InputStream openInput(int type) throws IOException
	{
		// Each call replaces the stored stream, so closeInput reaches only the stream from the
		// latest open.
		inputStream=new FileInputStream(this.location);
		return inputStream;
	}

	@Override
	public boolean resourceExists()
	{
		return this.location.exists();
	}

	@Override
	public RandomAccessFile openRandomAccessFile(int type) throws IOException
	{
		return null;
	}

	@Override
	public boolean resourceExists(int type)
	{
		return false;
	}

}
