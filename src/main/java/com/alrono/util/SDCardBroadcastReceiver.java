/*
 * Passes external-storage mount and unmount broadcasts on to a list of SDCardListener callbacks. A
 * caller adds listeners, calls register with a Context to start receiving broadcasts, and calls
 * unregister to stop them. The receiver keeps that Context and a flag, so unregister does nothing
 * when register was never called. isMounted is a separate static check of the current storage
 * state.
 */
package com.alrono.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.util.ArrayList;

public class SDCardBroadcastReceiver extends BroadcastReceiver{
	/**
	 * Listeners are called in the order they were added, and addSDCardListener skips duplicates,
	 * so each one is called once per broadcast.
	 */
	private final ArrayList<SDCardListener> listeners = new ArrayList<SDCardListener>();
	private boolean registered;
	private Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action that reaches the receiver is ignored.
		if(Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())){
        	for (int i = 0; i < listeners.size(); i++) {
        		listeners.get(i).unmounted();
        	}
        }else if(Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())){
        	for (int i = 0; i < listeners.size(); i++) {
        		listeners.get(i).mounted();
        	}
        }
	}
	
	public void addSDCardListener(SDCardListener li){
		if(!listeners.contains(li))
			listeners.add(li);
	}
	
	public void removeSDCardListener(SDCardListener li){
		listeners.remove(li);
	}
	
	public void register(Context ctx){
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		f.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file: data URI, and a filter without this scheme would not
		// match them.
		f.addDataScheme("file");
		// Kept so that unregister reaches the same Context; a second register call replaces it.
		context=ctx;
		ctx.registerReceiver(this, f);
		registered=true;
	}
	
	public void unregister(){
		// Stops a second unregister, or one made before register, from reaching the platform,
		// which throws for a receiver that is not registered.
		if(context!=null&&registered){
			context.unregisterReceiver(this);
			registered=false;
		}
	}
	
	public static boolean isMounted(){
		// Only the read-write mounted state gives true; read-only or removed media give false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	
}
