/*
 * Runs on the IntentService worker thread and writes only the items HashMap of the parceled
 * AudioCacheMap with Java serialization, the form AudioCacheLoader reads back. The broadcast
 * action is the prefix plus SAVED or ERROR, and FILENAME is echoed.
 */
package com.lordatra.nokia3310nadaderingjadul;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap in extra AUDIO_CACHE to FILENAME in the app's private files, then
 * broadcasts SAVED, or ERROR if it could not.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.lordatra.nokia3310nadaderingjadul.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.lordatra.nokia3310nadaderingjadul.extra.AUDIO_CACHE");
		String result = "SAVED";
		// MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
		try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
			out.writeObject(cache.items);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent doneIntent = new Intent("com.lordatra.nokia3310nadaderingjadul.AudioCacheSaver.broadcast." + result);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.FILENAME", fileName);
		sendBroadcast(doneIntent);
	}
}
