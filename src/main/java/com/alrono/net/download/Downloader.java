/*
 * Fetches one URL with HTTP GET and sends a Range header that starts at the bytes already read, so
 * calling download again after an error continues where it stopped. Data is read in chunks of at
 * most 8092 bytes. In streaming mode each chunk goes to the owning DownloadDaemon's
 * dataDownloaded; otherwise chunks collect in memory for getData. Status moves from DOWNLOADING to
 * COMPLETE, PAUSED, CANCELLED or ERROR. Each change, and each chunk read, notifies observers such
 * as the Job. Failures are recorded with an error message and exception instead of being thrown.
 */
package com.alrono.net.download;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

class Downloader extends Observable {
	/**
	 * Indexed by the status constants below, so STATUSES[ERROR] is "Error".
	 */
	public static final String[] STATUSES = { "Downloading", "Paused", "Complete", "Cancelled", "Error" };
	private URL url;
	private int size;
	private int downloaded;
	private int status;
	private boolean streaming;
	private DownloadDaemon dd;
	private String errorMsg;
	private Throwable errorExp;
	private ByteArrayOutputStream bout;
	/**
	 * One buffer is reused for every read, so a streaming receiver must consume the first read
	 * bytes before the next read overwrites them.
	 */
	private final byte[] buffer = new byte[MAX_ONE_TIME_READ_SIZE];
	private byte[] data;
	public static final int DOWNLOADING = 0;
	public static final int PAUSED = 1;
	public static final int COMPLETE = 2;
	public static final int CANCELLED = 3;
	public static final int ERROR = 4;
	public static final int MAX_ONE_TIME_READ_SIZE = 8092;
	private static final String BOUNDARY = "---------------------------7d318fd100112";

	public Downloader(DownloadDaemon dd, URL url, boolean streaming) {
		this(dd, url, streaming, null);
	}

	public Downloader(DownloadDaemon dd, URL url, boolean streaming, byte[] data) {
		this.dd = dd;
		this.url = url;
		this.streaming = streaming;
		this.size = -1;
		this.downloaded = 0;
		this.status = DOWNLOADING;
		this.data = data;
	}

	public String getUrl() {
		return this.url.toString();
	}

	public int getSize() {
		return this.size;
	}

	public int getDownloaded() {
		return this.downloaded;
	}

	public int getProgress() {
		// Progress is scaled to 10000 and multiplied as a long, so large byte counts cannot
		// overflow int. For example, 500 of 2000 bytes gives 2500.
		return (int) (10000L * this.downloaded / this.size);
	}

	public int getStatus() {
		return this.status;
	}

	public void pause() {
		this.status = PAUSED;
		stateChanged();
	}

	public void resume() {
		this.status = DOWNLOADING;
		stateChanged();
		download();
	}

	public void cancel() {
		this.status = CANCELLED;
		stateChanged();
	}

	private void error(String msg, Throwable exp) {
		this.errorMsg = msg;
		this.errorExp = exp;
		this.status = ERROR;
		if (exp == null)
			Log.e("Downloader", "error=" + this.errorMsg);
		else {
			exp.printStackTrace();
		}
		stateChanged();
	}

	public String getErrorMessage() {
		return this.errorMsg;
	}

	public Throwable getErrorException() {
		return this.errorExp;
	}

	public void download() {
		InputStream stream = null;

		// The in-memory buffer is created once and kept across resumed calls, so bytes from a
		// retry append to the earlier ones.
		if ((this.bout == null) && (!this.streaming)) {
			this.bout = new ByteArrayOutputStream();
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) this.url.openConnection();
			connection.setRequestMethod("GET");
			if (this.data != null) {
				connection.setFixedLengthStreamingMode(this.data.length);
			}
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			// Resume from the bytes already downloaded
			connection.setRequestProperty("Range", "bytes=" + this.downloaded + "-");
			connection.setDoInput(true);
			// Only a request with data has a body; output on a GET turns it into a POST.
			connection.setDoOutput(this.data != null);

			connection.connect();
			if (this.data != null) {
				OutputStream os = connection.getOutputStream();
				os.write(this.data);
			}

			// Any 2xx code passes; a partial-content 206 reply to the Range request gives 2.
			if (connection.getResponseCode() / 100 != 2) {
				error("Invalid response: " + connection.getResponseCode(), null);
				return;
			}

			int contentLength = connection.getContentLength();
			// An unknown length (-1) or an empty body is treated as an error, because the read
			// loop needs a positive size to bound its reads.
			if (contentLength < 1) {
				error("Invalid data length: " + contentLength, null);
				return;
			}

			// Only the first response sets size. Later ranged responses leave it as the total that
			// downloaded counts toward.
			if (this.size == -1) {
				this.size = contentLength;
				stateChanged();
			}

			stream = connection.getInputStream();
			while (this.status == DOWNLOADING) {
				// Reads never go past size. For example, with size 20000 and 16184 downloaded,
				// diff is 3816 and that becomes maxRead.
				int diff = this.size - this.downloaded;
				int maxRead;
				if (diff > MAX_ONE_TIME_READ_SIZE) {
					maxRead = MAX_ONE_TIME_READ_SIZE;
				}
				else {
					maxRead = diff;
				}
				int read = stream.read(buffer, 0, maxRead);

				// A read of 0 bytes is asked for only once all size bytes are in.
				if (read <= 0) {
					break;
				}
				this.downloaded += read;
				if (this.streaming)
					this.dd.dataDownloaded(buffer, read);
				else {
					this.bout.write(buffer, 0, read);
				}
				stateChanged();
			}
			// The loop also ends when pause or cancel changes status, and then COMPLETE is not
			// set.
			if (this.status == DOWNLOADING) {
				this.status = COMPLETE;
				stateChanged();
			}
		} catch (Exception e) {
			// Any exception, including one thrown by the daemon's dataDownloaded, becomes ERROR,
			// which the daemon later resumes.
			error("Exception", e);
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (Exception ex) {
				}
		}
	}

	private void stateChanged() {
		// Observable ignores notifyObservers unless the changed flag has been set first.
		setChanged();
		notifyObservers();
	}

	public byte[] getData() {
		return this.bout == null ? null : this.bout.toByteArray();
	}
}
