/*
 * Reports the free bytes of external storage and of the data partition by asking StatFs about each
 * path, with -1 standing for unknown.
 */
package com.alrono.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free space of the external storage (the SD card) and of the internal data partition, in bytes.
 */
public class StorageStatus {
	public static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * -1 when there is no external storage or its size can't be read.
	 */
	public static long getAvailableExternalStorageSize() {
		// Checking the mount state first keeps StatFs from being asked about an unmounted card.
		return hasExternalStorage() ? getAvailableSize(Environment.getExternalStorageDirectory().getPath()) : -1;
	}

	public static long getAvailableInternalStorageSize() {
		return getAvailableSize(Environment.getDataDirectory().getPath());
	}

	private static long getAvailableSize(String path) {
		try {
			StatFs stat = new StatFs(path);
			// Free blocks times block size; for example, 100 blocks of 4096 bytes give 409600
			// bytes.
			return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} catch (IllegalArgumentException e) {
			// StatFs throws IllegalArgumentException for a path it cannot read, and that becomes
			// -1.
			return -1;
		}
	}
}
