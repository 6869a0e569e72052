/*
 * Keeps a queue of download jobs for a DownloadDaemon thread, which the constructor creates with
 * this manager and starts. It also answers connectivity and storage questions. addJob enqueues a
 * job and then wakes a thread waiting on the daemon's monitor, and getNextJob hands jobs out one
 * at a time. Each queue method locks the manager. Storage is a directory checked and kept by
 * setStorage, and release wakes all waiters and drops the daemon.
 */
package com.alrono.net.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class DefaultDownloadManager implements DownloadManager{
	private DownloadDaemon downloadDaemon;
	private Queue<Job> jobQueue = new LinkedBlockingQueue<Job>();
	private ConnectivityManager connectivityManager;
	private File storageDir;
	
	public DefaultDownloadManager(Context context) {
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The daemon runs from this point on, and storageDir stays null until setStorage accepts a
		// directory.
		downloadDaemon = new DownloadDaemon(this);
		downloadDaemon.start();
	}


	@Override
	public synchronized void addJob(Job newJob) {
		jobQueue.add(newJob);
		
		// notify is legal only while holding the daemon's monitor. Without the lock it throws
		// IllegalMonitorStateException.
		synchronized(downloadDaemon){
			downloadDaemon.notify();
		}
		
	}


	@Override
	public void addCache(String cacheKey, String mimeType, byte[] bytes) {
		throw new UnsupportedOperationException();		
	}

	@Override
	public byte[] getCache(String cacheKey, String mimeType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized int getJobsCount() {
		return jobQueue.size();
	}
	
	@Override
	public synchronized Job getNextJob() {
		// Returns null on an empty queue, because remove() would throw NoSuchElementException
		// there.
		return jobQueue.size() > 0 ? jobQueue.remove() : null;
	}

	@Override
	public synchronized boolean hasJobs() {
		return jobQueue.size() > 0;
	}
	
	@Override
	public boolean setStorage(File storage) {
		storageDir = storage;
		// A missing directory is created. If creation fails, or the directory is not both readable
		// and writable, storage is cleared and false returned. For example, an existing read-only
		// directory ends as null.
		if (!storageDir.exists() && !storageDir.mkdirs()) {
			storageDir = null;
		} else if (!storageDir.canWrite() || !storageDir.canRead()) {
			storageDir = null;
		}
		return storageDir != null;
	}

	@Override
	public File getStorage() {
		return storageDir;
	}

	@Override
	public boolean hasValidStorage() {
		// Existence is checked again, so a directory deleted after setStorage accepted it counts
		// as invalid.
		return storageDir != null && storageDir.exists();
	}	
	

	@Override
	public boolean isCached(String cacheKey, String mimeType) {
		return false;
	}

	@Override
	public boolean isConnected() {
		NetworkInfo netinfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null info, which counts as disconnected, and a connecting
		// network counts as connected.
		return netinfo != null && netinfo.isConnectedOrConnecting();
	}
		
	@Override
	public boolean isConnected(int con_type) {
		NetworkInfo netinfo = connectivityManager.getNetworkInfo(con_type);
		return netinfo != null && netinfo.isConnectedOrConnecting();
	}
	
	@Override
	public void release() {
		if (downloadDaemon != null) {
			// Waiters are woken before the daemon is released, and the field is then nulled so a
			// second release does nothing.
			synchronized (downloadDaemon) {
				downloadDaemon.notifyAll();
			}
			downloadDaemon.release();
			downloadDaemon = null;
		}
	}
	
}
