package com.alrono.dictionary;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Keeps track of whether search notification is active, driven by
 * start/stop commands passed in the intent extras.
 */
public class NotifySearchService extends Service
{
	
	/** Log tag */
	public static final String LOGTAG = "DictApp";

	/* 
	 * Debug Flags 
	 */
	private static final boolean DEBUG = false;
	
	/** Singleton of current service running */
	public static NotifySearchService instance;

	/**
	 * Set true on start and never reset in this class.
	 */
	static boolean serviceRunning = false;

	/** Service command */
	public static final String SERVICE_NOTIFY = "alrono.dict.searchNotify";
	
	/** Notify processing for service */
	public static final String NOTIFY_START = "alrono.dict.searchNotify.start";
	public static final String NOTIFY_STOP = "alrono.dict.searchNotify.stop";
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Because binding returns null, LocalBinder is never handed to clients from here.
		return null; // Does not support Binding.
	}

	public class LocalBinder extends Binder
	{
		NotifySearchService getService()
        {
			return NotifySearchService.this;
        }
    }
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		
		// With an instance present, only NOTIFY_STOP clears it here. Missing extras stop the
		// service, and onDestroy clears it then; other commands are ignored.
		if (instance != null)
		{
			Bundle param = intent.getExtras();
			if (param == null)
			{
				stopSelf(); // abort
			}
			else
			{
				String command = param.getString(SERVICE_NOTIFY);
				if ( (command != null) && (command.equals (NOTIFY_STOP)))
				{
					// stopSelf only requests the stop, so instance is cleared here at once.
					stopSelf();
					instance = null;
				}
			}
		}
		else
		{
			// A null intent is treated as a start command.
			if (intent == null)
			{
				serviceRunning = true;
				instance = this;
			}
			else
			{
				Bundle param = intent.getExtras();
				
				if (param == null)
				{
					stopSelf(); // abort
				}
				else
				{
					String command = param.getString(SERVICE_NOTIFY);
					if (command == null)
						stopSelf();
					else
					{
						// Only NOTIFY_START registers this service as instance; any other command
						// stops it.
						if (command.equals (NOTIFY_START))
						{
							serviceRunning = true;
							instance = this;
						}
						else
						{
							// Unknown command
							stopSelf();
							instance = null;
						}
					}
				}
				
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (instance == this)
			instance = null;
	}
}
