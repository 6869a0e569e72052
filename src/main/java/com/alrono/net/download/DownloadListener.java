package com.alrono.net.download;

/**
 * Callback listener for download event.
 */
public interface DownloadListener {
	/**
	 * Called when the requested content has been downloaded and saved
	 * as a stream.
	 * @param requestId The associated download id.
	 */
	public void downloadCompleted(String requestId);
	
	/**
	 * Called when the requested content has been downloaded.
	 * @param requestId The associated download id.
	 * @param data The byte[] of the downloaded content.
	 */
	public void downloadCompleted(String requestId, byte[] data);
	
	/**
	 * Called once a job has ended in a download error three times.
	 */
	public void downloadFailed(String requestId);
	
	public void downloadCanceled(String requestId);
	
	/**
	 * progress is in hundredths of a percent (0 to 10000), and downloaded is the byte count so
	 * far. Called only for streaming saves.
	 */
	public void partialDownload(String id, int progress, int downloaded);
	
	/**
	 * Called on every state change of the job's Downloader. size is -1 until the first response
	 * gives a length.
	 */
	public void updateFileSize(int size);
}
