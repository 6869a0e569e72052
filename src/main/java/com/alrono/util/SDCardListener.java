/*
 * Callbacks that SDCardBroadcastReceiver calls when external storage is mounted or unmounted.
 */
package com.alrono.util;

public interface SDCardListener{
	public void mounted();
	public void unmounted();
}
