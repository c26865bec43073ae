package com.lordatra.nokia3310nadaderingjadul;

/**
 * Given the tags read off a track, on the main thread.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
