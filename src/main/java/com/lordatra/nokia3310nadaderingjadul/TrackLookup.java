package com.lordatra.nokia3310nadaderingjadul;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Prepares a MediaPlayer on an item's path and hands it back prepared, or says why it could not.
 */
final class TrackLookup
{
	interface LookupCallback
	{
		void onResult(LookupResult result);

		/** code -1: the source can't be opened; -3: the player reported an error. */
		void onError(String message, int code);
	}

	private final Context context;

	TrackLookup(Context context)
	{
		this.context = context;
	}

	void lookup(AudioItem item, final LookupCallback callback)
	{
		MediaPlayer player = new MediaPlayer();
		try
		{
			player.setDataSource(context, Uri.parse(item.path));
		}
		catch (IOException | RuntimeException e)
		{
			player.release();
			callback.onError(String.valueOf(e.getMessage()), -1);
			return;
		}
		player.setOnPreparedListener(prepared -> callback.onResult(new LookupResult(prepared)));
		player.setOnErrorListener((failed, what, extra) -> {
			failed.release();
			callback.onError(context.getString(R.string.unable_to_play_track, item.title, what), -3);
			return true;
		});
		player.prepareAsync();
	}
}
