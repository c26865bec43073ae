package com.lordatra.nokia3310nadaderingjadul;

/**
 * One track of a {@link Playlist}: where it is played from and how it is shown.
 */
public class AudioItem
{
	final String path;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String path, String title, String description, String trackType)
	{
		this.path = path;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
