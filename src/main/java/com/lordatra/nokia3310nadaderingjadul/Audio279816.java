/*
 * Binds the shared TrackListActivity screen to the playlist held by Audio279816_PlaylistManager,
 * reading and replacing it through that manager's static accessors. Each factory below passes this
 * activity, and the per-item ones also pass the AudioItem, to a new callback object that writes
 * the detail fields and flag.
 */
package com.lordatra.nokia3310nadaderingjadul;

/**
 * A screen listing the tracks of the playlist that Audio279816_PlaylistManager loads. Its callbacks
 * (AudioPlaybackListener and the AudioTrackInfo classes) fill the fields below.
 */
public class Audio279816 extends TrackListActivity
{
	String lastError;
	String detailTitle;
	String detailArtist;
	String detailAlbum;
	String detailGenre;
	String detailNote;
	String detailFile;
	boolean detailsLoaded;

	public Audio279816()
	{
		super("Audio279816", Audio279816_PlaylistManager.class);
	}

	@Override
	Playlist currentPlaylist()
	{
		return Audio279816_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio279816_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String[] details()
	{
		// Fixed order: title, artist, album, genre, note, file; any field not yet assigned is null
		// here.
		return new String[] { detailTitle, detailArtist, detailAlbum, detailGenre, detailNote, detailFile };
	}

	@Override
	boolean detailsLoaded()
	{
		// False until a callback sets detailsLoaded; nothing in this class resets it.
		return detailsLoaded;
	}

	@Override
	TrackLookup.LookupCallback lookupCallback(AudioItem item)
	{
		return new AudioPlaybackListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item)
	{
		return new AudioTrackInfoListener(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item)
	{
		return new AudioTrackInfoEmptyRunnable(this, item);
	}

	@Override
	Runnable trackInfoError()
	{
		return new AudioTrackInfoErrorRunnable(this);
	}
}
