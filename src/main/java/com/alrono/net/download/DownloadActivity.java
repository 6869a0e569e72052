/*
 * Makes sure the files listed in a manifest are present on external storage, and downloads any
 * that are missing or the wrong size. onCreate reads its settings from intent extras. If the
 * manifest is already in the internal files directory, FileCheckTask parses it in the background;
 * otherwise a manifest Job is queued once the user confirms the connection dialog. Parsing fills
 * downloadList and fileSize. After confirmation, downloadSetup queues one Job per task, and the
 * DownloadListener callbacks drive the progress dialog and move finished temp files into place.
 * The activity finishes through cleanupAndFinish only when downloadCompleted and displayBgFinished
 * are both set, so an optional DownloadHandler slideshow always plays to its end first.
 */
package com.alrono.net.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrono.util.StorageStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class DownloadActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, DownloadListener{
	private static final String TAG = "DownloadActivity";
	/**
	 * With this true, an existing file whose length differs from the manifest size is downloaded
	 * again.
	 */
	private static final boolean CHECK_DATA_SIZE = true;
	private boolean debug = false;
	private boolean downloadCompleted;
	private boolean connectDialogHasDisplayed;
	private ArrayList<DownloadTask> downloadList = new ArrayList<DownloadTask>();
	/**
	 * Static, so it outlives the instance and is reset in onCreate. It is the byte total of all
	 * queued tasks, e.g. tasks of 3145728 and 524288 bytes give 3670016.
	 */
	private static int fileSize;
	
	private Job manifestJob;
	private String manifest;
	private String locationSdcard;
	private String urlBase;
	private boolean enableDownload;
	private boolean fileCheck;
	/**
	 * Stays true when there is no slideshow. It gates the progress dialog, the progress updates
	 * and finishing.
	 */
	private boolean displayBgFinished = true;
	private int curBgIdx;
	private int bgInterval;
	private boolean wifiSetting;
	private boolean downloadSuccessful;
	/**
	 * True while a confirmation or error dialog waits for the user. It keeps the progress dialog
	 * and the slideshow end from showing over it.
	 */
	private boolean displayDecisionDialog;
	/**
	 * Once set, download callbacks return early and cleanupAndFinish does nothing more.
	 */
	private volatile boolean finishing;
	/**
	 * Indexed by the MSG_ constants below; placeholders x0 and x1 are replaced in the text.
	 */
	private String[] messages;
	
	
	DownloadManager downloadManager; 
	ProgressDialog progressDialog;
	ProgressDialog fileCheckDialog;
	private static final Random rand = new Random();
	
	private Handler mHandler;
	private int[] bgArray;
	private int logoId;
	

	
	public static final String MANIFEST = "MANIFEST";
	public static final String LOGO_ID = "LOGO_ID";
	public static final String SAVE_LOCATION = "SAVE_LOCATION";
	public static final String BASE_URL = "BASE_URL";
	public static final String BG = "BG";
	public static final String BG_COLOR = "BG_COLOR";
	public static final String DEBUG = "DEBUG";
	public static final String DOWNLOAD_LAYOUT = "DOWNLOAD_LAYOUT";
	public static final String BG_DISPLAY_INTERVAL = "BG_DISPLAY_INTERVAL";
	public static final String DOWNLOAD_MANAGER = "DOWNLOAD_MANAGER";
	public static final String STRINGS = "MSG_IDS";
	public static final String ENABLE_DOWNLOAD = "ENABLE_DOWNLOAD";
	
	/**
	 * Each tick advances curBgIdx, shows that image and reposts itself after bgInterval. With 3
	 * images, ticks show images 1 and 2, the third tick only moves the index to 3, and the fourth
	 * sees 3 == length and ends the slideshow. The last image therefore stays for two intervals.
	 */
	class DownloadHandler extends Handler {
		static final int MSG_BG_CHANGE_INTERVAL = 1;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BG_CHANGE_INTERVAL:
				if (curBgIdx == bgArray.length) {
					// At the end it either finishes, if the download already ended, or brings up
					// the dialog that was held back, unless a decision dialog is open.
					displayBgFinished = true;
					if (downloadCompleted) {
						cleanupAndFinish();
					} else if (!displayDecisionDialog) {
						displayProgress();
					}
				} else {
					curBgIdx++;
					if (curBgIdx != bgArray.length) {
						ImageView iv = (ImageView) findViewById(logoId);
						iv.setBackgroundResource(bgArray[curBgIdx]);
					}
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_BG_CHANGE_INTERVAL), bgInterval);
				}
				break;
			}
		}
	}
	
	
	/**
	 * Indices into messages; NUM_MSGS counts them.
	 */
	public static final int MSG_SD_NOT_MOUNTED = 0;
	// x0: cnt, x1: size(MB)
	public static final int MSG_DOWNLOAD = 1;
	public static final int MSG_OK = 2;
	public static final int MSG_CANCEL = 3;
	public static final int MSG_NOT_CONNECTED = 4;
	// x0: cnt, x1: size(MB)
	public static final int MSG_DOWNLOAD_NO_WIFI = 5;
	public static final int MSG_DOWNLOADING = 6;
	// x0: size(MB)
	public static final int MSG_SD_NOT_ENOUGH_SPACE = 7;
	public static final int MSG_WIFI_SETTING = 8;
	public static final int MSG_FILE_CHECK = 9;
	public static final int NUM_MSGS = 10;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        fileSize = 0;
        
        Bundle extras = getIntent().getExtras();
        
        manifest = extras.getString(MANIFEST);
        locationSdcard = extras.getString(SAVE_LOCATION);
        urlBase = extras.getString(BASE_URL);
        enableDownload = extras.getBoolean(ENABLE_DOWNLOAD, true);
        messages = extras.getStringArray(STRINGS);
        
        // Without external storage only a cancel dialog appears. Its button goes to onClick, which
        // finishes with RESULT_CANCELED.
        if (!StorageStatus.hasExternalStorage()) {
			new AlertDialog.Builder(this)
			.setMessage(messages[MSG_SD_NOT_MOUNTED])
			.setCancelable(false)
			.setNegativeButton(messages[MSG_CANCEL], this)
			.show();
        } else {
	        bgArray = extras.getIntArray(BG);
	        // The slideshow runs only when an image array is passed, with a default interval of
	        // 1000 ms and a default background color of 0.
	        if (bgArray != null) {
	        	displayBgFinished = false;
	        	bgInterval = extras.getInt(BG_DISPLAY_INTERVAL, 1000);
	        
	        	setContentView(extras.getInt(DOWNLOAD_MANAGER));
	        	RelativeLayout rl = (RelativeLayout) findViewById(extras.getInt(DOWNLOAD_LAYOUT));

	        	rl.setBackgroundColor(extras.getInt(BG_COLOR, 0));
	        	logoId = extras.getInt(LOGO_ID);
	        	ImageView iv = (ImageView) findViewById(logoId);
	        	iv.setBackgroundResource(bgArray[0]);
	        	mHandler = new DownloadHandler();
	        }
	        
			if (extras.getBoolean(DEBUG)) {
				debug = true;
			}
		
		    if (!enableDownload) {
		        // The activity finishes unsuccessfully at once. If a slideshow is running,
		        // cleanupAndFinish declines, and the handler finishes the activity when the last
		        // image has been shown.
		        runOnUiThread (new Runnable() {
		        	public void run() {
		        		downloadCompleted = true;
		        		cleanupAndFinish(false);
		        	}
		        });
		    } else {
		    	progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				
				fileCheckDialog = new ProgressDialog(this);
				fileCheckDialog.setTitle(messages[MSG_FILE_CHECK]);
				fileCheckDialog.setCancelable(true);
				fileCheckDialog.setOnCancelListener(this);
				fileCheckDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				    
				// The manager exists only when downloading is enabled, which is why cleanup checks
				// it for null.
				downloadManager = new DefaultDownloadManager(this);
				
				if (manifest == null) {
					if (downloadRequired()) {
						checkConnectionAndDownload();
					}
				} else {
					// The manifest is cached under its last path segment in the internal files
					// directory, so a cached copy is parsed instead of fetched again.
					if (manifestDownloaded(manifest)) {  // mid-download restart
						if (debug) Log.e(TAG, "Manifest cached");
						checkTask = new FileCheckTask();
						checkTask.execute();
					} else {   // clean start
						if (debug) Log.e(TAG, "Download Manifest");
						// The manifest is streamed to the internal files directory. Nothing is
						// queued until the user confirms in the dialog that
						// checkConnectionAndDownload shows.
						manifestJob = new Job(this, MANIFEST, MANIFEST, urlBase+manifest, false, true);
						manifestJob.setStreamingSaveFile(new File(getBaseContext().getFilesDir(), getFileName(manifest)));
						checkConnectionAndDownload();
					}
				}
				// The timer starts only when no dialog opened above. Otherwise the OK button,
				// onClick or onCancel starts it.
				if (mHandler != null && displayDecisionDialog == false) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(DownloadHandler.MSG_BG_CHANGE_INTERVAL), bgInterval);
				}
		    }
        }
	}
	
	private FileCheckTask checkTask;
	private class FileCheckTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
			if (debug) {
				Log.e(TAG, "FileCheckTask.onPreExecute()");
			}
			fileCheck = true;
			// During a slideshow the spinner stays hidden; the handler shows it through
			// displayProgress at the end while fileCheck is still true.
			if (displayBgFinished && fileCheckDialog != null)
				fileCheckDialog.show();
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			checkFilesToDownload();
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if (debug) {
				Log.e(TAG, "FileCheckTask.onPostExecute()");
			}
			fileCheck = false;
			if (fileCheckDialog != null) {
				fileCheckDialog.dismiss();
				// Nulled so cleanup does not dismiss it again.
				fileCheckDialog = null;
			}
		}
	}
	
	/**
	 * Runs on the AsyncTask's background thread. Lines starting with # are skipped; other lines
	 * hold the local name, the remote name and the size, separated by tabs, and the remote name
	 * lies between the first and last tab. For example, "img/a.png\tv2/a.png\t1024" checks
	 * img/a.png under the save location. If that file is missing or not 1024 bytes long, it
	 * deletes any copy, queues urlBase + "v2/a.png" and adds 1024 to fileSize.
	 */
	private void checkFilesToDownload() {
		if (debug) Log.d(TAG, "checkFilesToDownload");
		BufferedReader br = null;
		File manFile = new File(getBaseContext().getFilesDir(), getFileName(manifest));
		// A missing or empty manifest file has length 0 and is fetched again.
		if (manFile.length() == 0)
			redownloadManifest(manFile);
		else {
			try {
				br = new BufferedReader(new FileReader(manFile));
				File path = new File(Environment.getExternalStorageDirectory(), locationSdcard);
				path.mkdirs();
		
				String line;
				while ((line = br.readLine()) != null) {
					// process the line.
					if (!line.startsWith("#")) {
						// check for existence and validity of file
						int idx = line.indexOf("\t");
						String localFileName = line.substring(0, idx);
						File file = new File(path, localFileName);
						// An entry that resolves outside the save directory, such as one starting
						// with "../", is skipped.
						if (!isWithin(path, file)) {
							continue;
						}
						int idx2 = line.lastIndexOf("\t");
						
						int size = Integer.parseInt(line.substring(idx2+1));
						if (!file.exists() || (CHECK_DATA_SIZE && size != file.length())) {
							String remoteFile = line.substring(idx+1, idx2);
							downloadList.add(new DownloadTask(urlBase, remoteFile, file, size));
							file.delete(); // if exists
							fileSize += size;
						}
					}
				}
				br.close();
			} catch (IOException e) {
				if (br != null) {
					try {
						br.close();
					}
					catch (IOException ioe){
						
					}
				}
				throw new IllegalStateException(e);
			} catch (Throwable t) {
				t.printStackTrace();
				if (br != null) {
					try {
						br.close();
					}
					catch (IOException ioe){
						
					}
				}
				redownloadManifest(manFile);
				return;
			}
			
	
			// If nothing needs fetching, it finishes successfully. If files are missing and the
			// connection dialog has not been answered, it asks on the UI thread. Otherwise it only
			// shows progress, once the slideshow is over and no dialog is open.
			if (downloadList.size() == 0) {
				if (debug) Log.e(TAG, "No files need to be downloaded");
				downloadCompleted = true;
				if (mHandler != null && displayBgFinished == false) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(DownloadHandler.MSG_BG_CHANGE_INTERVAL), bgInterval);
				}
				cleanupAndFinish(true);
			} else if (downloadList.size() > 0 && connectDialogHasDisplayed == false) {
				runOnUiThread (new Runnable() {
					public void run() {
						checkConnectionAndDownload();
					}
				});
			} else if (displayBgFinished && displayDecisionDialog == false) {
				runOnUiThread (new Runnable() {
					public void run() {
						displayProgress();
					}
				});
			}
		}
	}
	
	/**
	 * The trailing separator keeps a sibling directory from matching, so base /sd/app rejects
	 * /sd/app2/x. Canonical paths also resolve ".." and symbolic links before the comparison.
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * While the manifest is being checked, the spinner is shown instead of the progress bar.
	 */
	private void displayProgress() {
		if (fileCheck) {
			fileCheckDialog.show();
		}
		else {
			progressDialog.show();
		}
	}
	
	/**
	 * Deletes the bad copy and builds a fresh manifest job. downloadSetup then queues it on the UI
	 * thread without asking the user again.
	 */
	private void redownloadManifest(File manFile) {
		Log.e(TAG, "Manifest parsing exception, redownloading manifest.");
		manFile.delete();
		manifestJob = new Job(this, MANIFEST, MANIFEST, urlBase+manifest, false, true);
		manifestJob.setStreamingSaveFile(new File(getBaseContext().getFilesDir(), getFileName(manifest)));
		runOnUiThread (new Runnable() {
			public void run() {
				downloadSetup();
			}
		});
	}
	
	/**
	 * A null manifest counts as downloaded, so no manifest job is added to the file count.
	 */
	private boolean manifestDownloaded(String manifest) {
		if (manifest == null) {
			return true;
		}
		
		File file = new File(getBaseContext().getFilesDir(), getFileName(manifest));
		return file.exists();
	}
	
	/**
	 * Keeps the text after the last "/". A name without a slash comes back whole, because the
	 * index is -1.
	 */
	private String getFileName(String fileName) {
		int idx = fileName.lastIndexOf("/");
		return fileName.substring(idx+1, fileName.length());
	}
	
	private void setWifi() {
		startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
		// The flag makes onResume check the connection again on return.
		wifiSetting = true;
	}
	
	/**
	 * Wi-Fi is preferred over mobile. With neither, the dialog's Cancel and Wi-Fi settings buttons
	 * are handled in onClick.
	 */
	private void checkConnectionAndDownload() {  
		if (downloadManager.isConnected(ConnectivityManager.TYPE_WIFI)) {
			startDownloadDialog(true);
		} else if (downloadManager.isConnected(ConnectivityManager.TYPE_MOBILE)) {
			startDownloadDialog(false);
		} else {
        	new AlertDialog.Builder(this)
        		.setMessage(messages[MSG_NOT_CONNECTED])
        		.setCancelable(false)
        		.setNegativeButton(messages[MSG_CANCEL], this)
        		.setNeutralButton(messages[MSG_WIFI_SETTING],  this)
        		.show();
        	displayDecisionDialog = true;
        }
    
	}
	
	/**
	 * Always false, so a start without a manifest asks for no download.
	 */
	private static boolean downloadRequired() {
		int size = 0;
		return size > 0;
	}
	
    private void startDownloadDialog(boolean wifi) {
		// Before the manifest has been parsed, fileSize is 0 and this check passes. If the
		// shortfall is exactly 30 MB, the message shows 30 + 1 = 31.
		if (StorageStatus.getAvailableExternalStorageSize() < fileSize) {
			String msgstr = messages[MSG_SD_NOT_ENOUGH_SPACE];
			msgstr = msgstr.replace("x0", Integer.toString((int)(fileSize - StorageStatus.getAvailableExternalStorageSize())/1024/1024 + 1));
			new AlertDialog.Builder(this)
			.setMessage(msgstr)
			.setCancelable(false)
			.setNegativeButton(messages[MSG_CANCEL], this)
			.show();
			displayDecisionDialog = true;
		} else {
			String msgstr = wifi ? messages[MSG_DOWNLOAD] : messages[MSG_DOWNLOAD_NO_WIFI];
			msgstr = msgstr.replace("x0", Integer.toString(downloadList.size()));
			// Whole megabytes rounded down with a minimum of 1: 1.5 MB shows 1, and 300 KB shows 1
			// rather than 0.
			int mb = fileSize/1024/1024;
			if (mb == 0) mb = 1; 
			msgstr = msgstr.replace("x1", Integer.toString(mb));
				
		    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(DownloadActivity.this)
		    .setMessage(msgstr)
		    .setCancelable(false)
		    .setPositiveButton(messages[MSG_OK],  new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface d, int which) {
	        		displayDecisionDialog = false;
	        		// The slideshow timer did not start while this dialog was waiting.
	        		if (mHandler != null && !displayBgFinished && !mHandler.hasMessages(DownloadHandler.MSG_BG_CHANGE_INTERVAL))
	        			mHandler.sendMessageDelayed(mHandler.obtainMessage(DownloadHandler.MSG_BG_CHANGE_INTERVAL), bgInterval);
	        		downloadSetup();
	        	}
			})
			.setNegativeButton(messages[MSG_CANCEL], DownloadActivity.this);
		
		    if (!wifi) {
		    	// The Wi-Fi settings choice is offered only on a mobile connection, and onClick
		    	// handles it.
		    	alertBuilder.setNeutralButton(messages[MSG_WIFI_SETTING],  DownloadActivity.this);
		    }
		    alertBuilder.show();
		    displayDecisionDialog = true;
		}
    }
    
    /**
     * Without a pending manifest job, the bar is sized to the first task. Otherwise the manifest
     * job goes first with a 40 KB bar, which updateFileSize can correct. After that, every file
     * task is queued in list order.
     */
    private void downloadSetup() {
    	if (manifestJob == null) {
    		DownloadTask dt = downloadList.get(0);
    		downloadDialogSetup(progressDialog, dt.dataSize, 1);
    	} else {
    		// Make a request for manifest first: using big fileSize for proper ui display purpose
    		downloadManager.addJob(manifestJob);
    		
    		downloadDialogSetup(progressDialog, 40*1024, 1);
    		
		}
        for (int i = 0; i < downloadList.size(); i++) {
        	addJob(i);
        }
        
        // While a slideshow or a dialog is up, the progress dialog appears later through the
        // handler.
        if (displayBgFinished && !displayDecisionDialog) displayProgress();
    }

	/**
	 * i - download list index
	 */
	private void addJob(int i) {
		DownloadTask dt = downloadList.get(i);
		// The remote name is the job id, and onDownloadComplete uses it to find the task.
		Job job = new Job(this, null, dt.fileName, dt.url, false, true);
		File file = new File(dt.file + "_");
		// The temp file is the target name plus "_", e.g. a.png_. If that exists and cannot be
		// written, random suffixes such as a.png_12345 are tried until one fits.
		while (file.exists() && !file.canWrite()) {
			file = new File(dt.file + "_" + Math.abs(rand.nextInt()));
		}
		dt.tempFile = file;
		job.setStreamingSaveFile(file);
		downloadManager.addJob(job);
	}
    
	private void downloadDialogSetup(final ProgressDialog progressDialog, final int dataSize, int currentTask) {
		String text = messages[MSG_DOWNLOADING].replace("x0", Integer.toString(currentTask));
		int size = downloadList.size();
		// The manifest counts as one more job until it is cached. For example, 4 tasks with the
		// manifest still pending put 5 in place of x1.
		int manifestJobCnt = manifestDownloaded(manifest)?0:1;
		final String msgstr = text.replace("x1", Integer.toString(size+manifestJobCnt));
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.setMessage(msgstr);
				progressDialog.setMax(dataSize);
				progressDialog.setProgress(0);
			}
		});
		
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This handler serves the not-connected, no-storage, low-space and confirmation dialogs;
        // the OK button has its own listener. Any answer marks the connection dialog as answered.
        displayDecisionDialog = false;
        connectDialogHasDisplayed = true;
        
        // The neutral button opens the Wi-Fi settings.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            downloadCompleted = true;
            if (!displayBgFinished) {
            	// Restarts the slideshow timer so the slideshow can reach its end and perform the
            	// deferred finish.
            	mHandler.sendMessageDelayed(mHandler.obtainMessage(DownloadHandler.MSG_BG_CHANGE_INTERVAL), bgInterval);
            }
            cleanupAndFinish(false);
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
        	setWifi();
        }
    }
    

    @Override
    public void onCancel(DialogInterface dialog) {
    	// Backing out of the progress or file check dialog ends everything with RESULT_CANCELED,
    	// and the slideshow is run out the same way as in onClick.
    	downloadCompleted = true;
    	displayDecisionDialog = false;
        connectDialogHasDisplayed = true;
        if (!displayBgFinished) {
        	mHandler.sendMessageDelayed(mHandler.obtainMessage(DownloadHandler.MSG_BG_CHANGE_INTERVAL), bgInterval);
        }
        cleanupAndFinish(false);
    }
	
	@Override
	public void downloadCanceled(String id) {
		Log.w(TAG, "downloadCanceled, id=" + id);
		// A canceled download is handled as a failure and finishes with RESULT_CANCELED.
		onDownloadComplete(id, null, false);
	}
	
	@Override
	public void downloadFailed(String id) {
		Log.w(TAG, "downloadFailed, id=" + id);
		downloadCanceled(id);
		if (debug) {
			try {
				throw new IllegalStateException();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void downloadCompleted(String id) {
		onDownloadComplete(id, null, true);
	}
	
	@Override
	public void downloadCompleted(String id, byte[] data) {
		onDownloadComplete(id, data, true);
	}
	
	/**
	 * Ignores callbacks once finishing has started. Any failure, for the manifest or for a file,
	 * ends the activity.
	 */
	private void onDownloadComplete(String id, byte[] data, boolean success) {
		if (finishing) return;
		
		if (!success) {
			downloadCompleted = true;
			cleanupAndFinish(false);
		} else if (id == MANIFEST) {
			manifestJob = null;
			runOnUiThread(new Runnable() {
				public void run() {
					checkTask = new FileCheckTask();
					// The manifest just arrived, so it is parsed to build the task list.
					checkTask.execute();
				}
			});
		} else {
			int max = downloadList.size();
			for (int i = 0; i < max; i++) {
				DownloadTask dt = downloadList.get(i);
				if (dt.fileName == id) {
					// The temp file is moved into place when its length equals the manifest size.
					// Any mismatch deletes the temp file and queues the task again, and the
					// download ends once every task's file is in place.
					if (dt.tempFile.exists() && dt.tempFile.length() == dt.dataSize) {  
						dt.tempFile.renameTo(new File(dt.file.toString()));
						boolean allInPlace = true;
						for (DownloadTask task : downloadList)
							allInPlace &= task.file.exists() && task.file.length() == task.dataSize;
						if (allInPlace) {
							downloadCompleted = true;
							cleanupAndFinish(true);
							return;
						} else if (i < max-1) {
							downloadDialogSetup(progressDialog, downloadList.get(i+1).dataSize, i+2);
						}
					} else {
						if (debug) Log.e(TAG, "dt.tempFile.exists()=" + dt.tempFile.exists());
						if (debug) Log.e(TAG, "dt.tempFile.length()=" + dt.tempFile.length() + ", dt.dataSize=" + dt.dataSize);
						if (dt.tempFile.exists())
							dt.tempFile.delete();
						// The same task is queued again, and addJob picks a fresh temp file.
						addJob(i);
					}
					break;
				}
			}
		}
	}
	
	@Override
	public void updateFileSize(final int size) {
		// Progress updates are skipped while the slideshow runs, because the dialog is not shown
		// then.
		if (displayBgFinished) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null)
						progressDialog.setMax(size);
				}
			});
		}
	}
	
	
	@Override
	public void partialDownload(String id, int progress, final int totalDownloaded) {
		if (displayBgFinished) {
			runOnUiThread (new Runnable() {
				public void run() {
					if (progressDialog != null)
						progressDialog.setProgress(totalDownloaded);
				}
			});
		}
	}
	
	
	private void cleanupAndFinish() {
		// All three conditions must hold. Setting finishing makes this run once, and the actual
		// finish runs on the UI thread.
		if (!finishing && downloadCompleted && displayBgFinished) {
			finishing = true;
			if (debug) Log.e(TAG, "cleanupAndFinish:"+downloadSuccessful);
			runOnUiThread (new Runnable() {
				public void run() {
					cleanup();
					setResult(downloadSuccessful?RESULT_OK:RESULT_CANCELED);
					finish();
				}
			});
		}
	}
	
	
	private void cleanupAndFinish(boolean success) {
		// The result is recorded before finishing, so onDestroy reports the same outcome.
		downloadSuccessful = success;
		cleanupAndFinish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (downloadSuccessful) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		// Also covers destruction without cleanupAndFinish, e.g. when the system ends the
		// activity.
		cleanup();
		if (debug) Log.d(TAG, "onDestroy");
	}
	
	/**
	 * Each step nulls its field, so a second call does nothing. Release stops the manager, and
	 * cancel(true) may interrupt the file check.
	 */
	private void cleanup() {
		if (downloadManager != null) {
			downloadManager.release();
			downloadManager = null;
		}
		if (checkTask != null) {
			checkTask.cancel(true);
			checkTask = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (fileCheckDialog != null) {
			fileCheckDialog.dismiss();
			fileCheckDialog = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Coming back from Wi-Fi settings checks the connection again and asks again, and the
		// files are asked for once the manifest is in.
		if (wifiSetting) {
			connectDialogHasDisplayed = false;
			checkConnectionAndDownload();
			wifiSetting = false;
		}
		// A finish that was held back while the user was away is tried again.
		if (downloadCompleted) {
			cleanupAndFinish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	
	/**
	 * One manifest entry that needs downloading. fileName holds the remote name and doubles as the
	 * job id, and url is the base plus that name. file is the final path, and tempFile is set by
	 * addJob.
	 */
	public static class DownloadTask {
		String url;
		String fileName;
		File file;
		File tempFile;
		int dataSize;
		public DownloadTask(String urlBase, String remoteFile, File file, int dataSize) {
			this.fileName = remoteFile;
			this.file = file;
			this.dataSize = dataSize;
			this.url = urlBase+remoteFile;
		}
	}
}
