package com.alrono.net.download;

import java.io.File;

/**
 * A general DownloadManager interface that supplies jobs to the
 * download daemons and keeps the download cache.
 */
public interface DownloadManager {
	/**
	 * Values for isConnected(int conType).
	 */
	public static final int CON_TYPE_MOBILE = 0;
	public static final int CON_TYPE_WIFI 	= 1;
	
	/**
	 * Add a download job. 
	 * @param job
	 */
	public void addJob(Job job);
	
	/**
	 * Releases all the resources that are used by this DownloadManager.
	 */
	public void release();
	
	/**
	 * Gets whether there are jobs awaiting processing.
	 */
	public boolean hasJobs();
	
	/**
	 * Gets how many jobs are awaiting processing.
	 */
	public int getJobsCount();
	
	/**
	 * Gets the next Job.
	 */
	public Job getNextJob();
	
	/**
	 * Gets if the the storage is set previously. 
	 * @return true if it is valid, otherwise false.
	 */
	public boolean hasValidStorage();
	
	/**
	 * Sets the storage to be used by DownloadManager.
	 * This would be used for the caching of the downloads.
	 * @param storage represents the storage that 
	 * has been opened by the application.
	 */
	public boolean setStorage(File storage);
	
	/**
	 * Retrieves the storage of this DownloadManager.
	 */
	public File getStorage();
	
	/**
	 * Checks if the specific data of the URL is cached or not.
	 * @param url The URL of the requested file.
	 * @param extension The requested file extension.
	 * @return true if cached, otherwise false.
	 */
	public boolean isCached (String url, String extension);
	
	/**
	 * Gets the content of the file of the specific URL 
	 * and extension.
	 * @param url The URL of the file.
	 * @param type The extension of the file.
	 * @return The byte[] of the requested cached data.
	 */
	public byte[] getCache(String url, String type);
	
	/**
	 * Stores downloaded data for later isCached and getCache calls. DownloadDaemon passes the URL
	 * lowercased as urlKey, but calls isCached and getCache with the job's URL unchanged.
	 */
	public void addCache(String urlKey, String extension, byte[] data);
	
	/**
	 * Checks whether the preferred connection is connected 
	 * to Internet or not.
	 */
	public boolean isConnected();
	
	/**
	 * Checks whether the requested connection type is connected 
	 * to Internet or not.
	 * @param conType The connection type constant given in this interface.
	 */
	public boolean isConnected(int conType);
}
