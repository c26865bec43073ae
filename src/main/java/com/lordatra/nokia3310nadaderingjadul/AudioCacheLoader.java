/*
 * Handles one intent at a time on the IntentService worker thread. It opens the private file named
 * by FILENAME, deserializes a HashMap of links to CacheItems, and wraps it in an AudioCacheMap
 * attached to the LOADED broadcast.
 */
package com.lordatra.nokia3310nadaderingjadul;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to FILENAME and broadcasts LOADED with it in
 * extra AUDIO_CACHE, or ERROR if it could not.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.lordatra.nokia3310nadaderingjadul.extra.FILENAME");
		Intent doneIntent = new Intent("com.lordatra.nokia3310nadaderingjadul.AudioCacheLoader.broadcast.LOADED");
		try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName))) {
			doneIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.AUDIO_CACHE",
					new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			// Reusing doneIntent means the error broadcast also gets the category and FILENAME
			// added below, but carries no cache extra.
			doneIntent.setAction("com.lordatra.nokia3310nadaderingjadul.AudioCacheLoader.broadcast.ERROR");
		}
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Both outcomes echo the file name so a receiver can tell which load finished.
		doneIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.FILENAME", fileName);
		sendBroadcast(doneIntent);
	}
}
