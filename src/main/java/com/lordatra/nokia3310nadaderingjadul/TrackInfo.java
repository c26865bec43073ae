package com.lordatra.nokia3310nadaderingjadul;

/**
 * A track's tags; a missing tag is an empty string.
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre)
	{
		this.artist = artist == null ? "" : artist;
		this.album = album == null ? "" : album;
		this.genre = genre == null ? "" : genre;
	}

	boolean isEmpty()
	{
		return artist.isEmpty() && album.isEmpty() && genre.isEmpty();
	}
}
