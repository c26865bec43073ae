/*
 * Reports whether external storage is currently mounted with read-write access.
 */
package com.lordatra.nokia3310nadaderingjadul;

import android.os.Environment;

final class StorageChecker {
	static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
