/*
 * Holds one download request: its listener, type, id, URL and cache and streaming flags, as passed
 * through DownloadDaemon. On the first attempt the daemon attaches a Downloader, and the Job
 * registers itself as that Downloader's observer. Every Downloader state change then reports the
 * file size to the listener. The daemon counts failures here and drops the job after the third.
 * cancel notifies the listener and stops any attached Downloader.
 */
package com.alrono.net.download;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class Job implements Observer {
	private DownloadListener listener;
	private String type;
	private String id;
	private String url;
	/**
	 * Read by the daemon to decide whether finished data is stored in the DownloadManager cache.
	 */
	private boolean cacheThis;
	private Downloader downloader;
	private boolean streamingSave;
	private File streamingSaveFile;
	private int failedCount;
	
	public Job(DownloadListener listener, String type, String id, String url, boolean cacheThis, boolean streamingSave) {
		this.listener = listener;
		this.type = type;
		this.id = id;
		this.url = url;
		this.cacheThis = cacheThis;
		this.streamingSave = streamingSave;
	}
	
	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}
	
	public DownloadListener getListener() {
		return listener;
	}
	
	public boolean hasListener() {
		return listener!=null;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setToCache(boolean cacheThis) {
		this.cacheThis = cacheThis;
	}
	
	public boolean toCache() {
		return cacheThis;
	}
	
	public void setDownloader(Downloader downloader) {
		this.downloader = downloader;
		// Registering as observer makes update run on every Downloader state change. The argument
		// must not be null.
		downloader.addObserver(this);
	}
	
	public Downloader getDownloader() {
		return downloader;
	}
	
	public void update(Observable observable, Object data) {
		if(listener!=null)
			listener.updateFileSize(((Downloader) observable).getSize());
	}
	
	public void setStreamingSave(boolean streamingSave) {
		this.streamingSave = streamingSave;
	}
	
	public boolean isStreamingSave() {
		return streamingSave;
	}
	
	public void setStreamingSaveFile(File saveas) {
		streamingSaveFile = saveas;
	}
	
	public File getStreamingSaveFile() {
		return streamingSaveFile;
	}
	
	public void resetFailedCount() {
		failedCount = 0;
	}
	
	public void incFailedCount() {
		// Incremented by the daemon only for counted failures; at 3 the listener gets
		// downloadFailed and the job is dropped.
		++failedCount;
	}
	
	public int getFailedCount() {
		return failedCount;
	}
	
	// Canceling the work manually
	public void cancel() {
		// The listener is told before the downloader stops. The downloader is set on the job's
		// first download attempt; a job cancelled before it has nothing to stop.
		if(listener!=null)
			listener.downloadCanceled(getId());
		if(downloader!=null)
			downloader.cancel();
	}
}
