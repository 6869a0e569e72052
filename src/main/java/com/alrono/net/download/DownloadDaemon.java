package com.alrono.net.download;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Worker thread that runs download jobs one at a time and reports results through each job's
 * listener. Jobs come either from a DownloadManager or from a single Job given to the constructor.
 * It loops until release() is called.
 */
public class DownloadDaemon extends Thread {
	private static final String DOWNLOAD_DAEMON = "DownloadDaemon";
	private DownloadManager owner;
	private DataOutputStream dout;
	private boolean run;
	private boolean notCanceled;
	private Job curJob; 	

	/**
	 * Creates a daemon that takes its jobs from the given DownloadManager.
	 * @param owner DownloadManager which is controlling this daemon
	 */
	public DownloadDaemon(DownloadManager owner) {
		super();
		run = true;
		notCanceled = true;
		this.owner = owner;
	}
	
	/**
	 * Creates a daemon that handles the given job without a DownloadManager.
	 * @param job
	 */
	public DownloadDaemon(Job job) {
		super();
		run = true;
		notCanceled = true;
		this.curJob = job;
	}
	
	@Override
	public void run() {
		Log.d(DOWNLOAD_DAEMON, "DownloadDaemon Started");
		String url;
		String type;
		byte[] data;
		Job finishingJob;

		while (run) {
			try {
				notCanceled = true;
				
				// Keep looping and sleeping until a job is found.
				if (curJob == null) {
					if (owner!=null) {
						// The check and the take happen under one lock on the owner, so other code
						// locking the same owner cannot take the job in between.
						synchronized(owner) {
							if (owner.hasJobs())
								curJob = owner.getNextJob();
							else
								curJob = null;
						}
					}
					
					if (curJob == null) {
						synchronized (this) {
							try {
								// Polls for new work every 100 ms while idle.
								wait(100L);
							} catch (InterruptedException e) {
							}
						}
						continue;
					}
				}
				
				type = curJob.getType();
				url = curJob.getUrl();
				
				Log.d(DOWNLOAD_DAEMON,
						"\n\nHandling download, id:" + curJob.getId() + ", URL="
								+ url + ", remaining jobs="
								+ (owner == null ? "" : owner.getJobsCount()));

				// Serve the data from the cache if it is already stored there
				if (owner!=null && owner.isCached(url, type)) {
					data = owner.getCache(url, type);
					finishingJob = curJob;
					curJob = null;
					if (finishingJob.isStreamingSave()) {
						// The cached bytes go to the job's file, as a download would have streamed them.
						FileOutputStream fout = new FileOutputStream(finishingJob.getStreamingSaveFile());
						fout.write(data);
						fout.close();
						finishingJob.getListener().downloadCompleted(finishingJob.getId());
					} else {
						finishingJob.getListener().downloadCompleted(finishingJob.getId(), data);
					}
					Thread.yield();
					continue;
				}
				data = downloadData(curJob);
				finishingJob = curJob;
				// release() clears curJob during a download, so a null here means this daemon was
				// released and the thread ends.
				if (finishingJob == null) {
					Log.d(DOWNLOAD_DAEMON, "DownloadDaemon terminated");
					return;
				}
				curJob = null;
				// Caching is only possible when a DownloadManager owns this daemon
				if (finishingJob.toCache()) {
					if (owner == null) {
						throw new IllegalArgumentException(
								"Cannot cache data if DownloadManager is not specified.");
					}
					// The cache key is the lowercased URL, while the lookup above uses the URL as
					// the job gives it.
					owner.addCache(url.toLowerCase(), finishingJob.getType(), data);
				}
				// notCanceled is false after pause() or cancel() during this job, so the listener
				// is not told. It is reset at the start of the next pass.
				if (notCanceled) {
					if (finishingJob.isStreamingSave()) {
						finishingJob.getListener().downloadCompleted(finishingJob.getId());
					} else {
						finishingJob.getListener().downloadCompleted(finishingJob.getId(), data);
					}
				}
				curJob = null;
			} catch (IOException e) {
				e.printStackTrace();
				handleException();
			} catch (NullPointerException npe) {
				npe.printStackTrace();
				handleException();
			} catch (RuntimeException re) {
				re.printStackTrace();
				handleException();
			}
			Log.d(DOWNLOAD_DAEMON, "Download completed");
			try {
				sleep(10L);
			} catch (InterruptedException ie) {
			}
		}
		Log.d(DOWNLOAD_DAEMON, "DownloadDaemon terminated");
	}
	
	/**
	 * A failure counts only when the job's Downloader reports ERROR, or when the job failed before
	 * a Downloader could be made (a malformed URL). Otherwise curJob stays set
	 * and is tried again on the next pass. After the third counted failure the listener gets
	 * downloadFailed and the job is dropped. Before that, the daemon waits 3 s and retries with
	 * the same Downloader, resuming from the bytes it already has.
	 */
	private void handleException() {
		if(curJob!=null && (curJob.getDownloader()==null || curJob.getDownloader().getStatus()==Downloader.ERROR)) {
			curJob.incFailedCount();
			Log.w(DOWNLOAD_DAEMON, "Download from "+curJob.getUrl()+" failed");
			if(curJob.getFailedCount()>=3) {
				Log.w(DOWNLOAD_DAEMON, "Download from "+curJob.getUrl()+" failed over 3 times, gave up.");
				if(curJob.hasListener()) {
					curJob.getListener().downloadFailed(curJob.getId());
				}
				curJob = null;
			} else {
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {}				
			}
		}
	}

	/**
	 * Creates the Downloader only on a job's first attempt; retries resume it. Returns the data
	 * only on COMPLETE. Returns null when cancelled or paused, and throws IllegalStateException on
	 * ERROR.
	 */
	private byte[] downloadData(Job aJob) throws IOException {
		Downloader dl;
		URL url;
		byte[] data = null;
		url = new URL(aJob.getUrl());
		if (aJob.getDownloader() == null) {
			dl = new Downloader(this, url, aJob.isStreamingSave());
			aJob.setDownloader(dl);
			if (aJob.isStreamingSave()) {
				// Only one streaming file is open per daemon, so any stream left from an earlier
				// job is closed first.
				if(dout!=null) {
					try {
						dout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					dout = null;
				}
				File f = aJob.getStreamingSaveFile();
				if(!f.exists()) {
					f.getParentFile().mkdirs();
					f.createNewFile();
				}
				Log.d(DOWNLOAD_DAEMON, "Stream saving data to "+f);
				dout = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(f), 8092));
			}
		} else {
			dl = aJob.getDownloader();
			// A retry appends to what the earlier tries wrote.
			if (aJob.isStreamingSave())
				dout = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(aJob.getStreamingSaveFile(), true), 8092));
		}
		if (dl.getStatus() == Downloader.ERROR)
			dl.resume();
		else
			dl.download();
		// The file stream is closed after every download() call, whatever the resulting status.
		if (aJob.isStreamingSave()) {
			if(dout!=null) {
				try {
					dout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				dout = null;
			}
		}
		switch (dl.getStatus()) {
		case Downloader.COMPLETE:
			data = dl.getData();
			break;
		case Downloader.CANCELLED:
			break;
		case Downloader.PAUSED:
			break;
		case Downloader.ERROR:
			Log.e(DOWNLOAD_DAEMON, "getUrl="+curJob.getUrl()+", getStreamingSaveFile="+curJob.getStreamingSaveFile());
			throw new IllegalStateException(dl.getErrorMessage(), dl.getErrorException());
		default:
			break;
		}
		return data;
	}

	public void pause() {
		notCanceled = false;
		if(curJob!=null && curJob.getDownloader()!=null) {
			curJob.getDownloader().pause();
		}
	}
	
	public void cancel() {
		notCanceled = false;		
		if(curJob!=null && curJob.getDownloader()!=null) {
			curJob.getDownloader().cancel();
		}
	}
	
	public boolean isCanceled() {
		return !notCanceled;
	}
	
	/**
	 * Stops the loop after the current pass. Cancelling the current job also calls the listener's
	 * downloadCanceled.
	 */
	public synchronized void release() {
		run = false;
		if(curJob!=null) {
			curJob.cancel();
			curJob = null;
		}
	}
	
	public synchronized boolean isReleased() {
		return !run;
	}
	
	/**
	 * -1 while there is no job or the job has no Downloader yet.
	 */
	public int getDownloadedSize() {
		if(curJob==null || curJob.getDownloader()==null)
			return -1;
		else
			return curJob.getDownloader().getDownloaded();
	}
	
	public int getTotalSize() {
		if(curJob==null ||curJob.getDownloader()==null)
			return -1;
		else
			return curJob.getDownloader().getSize();
	}
	
	/**
	 * In hundredths of a percent, 0 to 10000. 0 when nothing is being downloaded.
	 */
	public int getProgress() {
		if(curJob==null ||curJob.getDownloader()==null)
			return 0;
		else
			return curJob.getDownloader().getProgress();
	}
	
	/**
	 * Called by Downloader for each chunk in streaming mode. Each chunk is flushed so the file
	 * holds every byte received so far.
	 */
	void dataDownloaded(byte[] buf, int size) throws IOException {
		dout.write(buf, 0, size);
		dout.flush();
		if(curJob!=null && curJob.getListener()!=null)
			curJob.getListener().partialDownload(curJob.getId(), getProgress(), getDownloadedSize());
 	}
}
