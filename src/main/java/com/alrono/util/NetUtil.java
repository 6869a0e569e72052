/*
 * Reports whether the device has a connected network, either whichever network is currently active
 * or one picked by type, by asking the system connectivity service each time it is called.
 */
package com.alrono.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
	/**
	 * CON_TYPE_MOBILE and CON_TYPE_WIFI are values for conType and equal
	 * ConnectivityManager.TYPE_MOBILE and TYPE_WIFI.
	 */
	public static final int CON_TYPE_MOBILE=0;
	public static final int CON_TYPE_WIFI=1;
		
	public static boolean isConnected(Context ctx){
		ConnectivityManager cwjManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = cwjManager.getActiveNetworkInfo();
		// With no active network the info is null and counts as not connected; a network that is
		// still connecting also gives false.
		if(netinfo != null && netinfo.getState() == NetworkInfo.State.CONNECTED)
			return true;
		else
			return false;
	}
	
	public static boolean isConnected(Context ctx, int conType){
		ConnectivityManager cwjManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Looks up the network of that type whether or not it is the active one.
		NetworkInfo netinfo = cwjManager.getNetworkInfo(conType);
		if(netinfo != null && netinfo.getState() == NetworkInfo.State.CONNECTED)
			return true;
		else
			return false;
	}
	
}
