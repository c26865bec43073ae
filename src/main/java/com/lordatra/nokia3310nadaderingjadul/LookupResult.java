package com.lordatra.nokia3310nadaderingjadul;

import android.media.MediaPlayer;

/**
 * What a TrackLookup found: a player prepared on the track.
 */
final class LookupResult
{
	final MediaPlayer player;

	LookupResult(MediaPlayer player)
	{
		this.player = player;
	}
}
