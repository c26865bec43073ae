package com.lordatra.nokia3310nadaderingjadul;

/**
 * A screen listing the tracks of the playlist that Audio279815_PlaylistManager loads. Its callbacks
 * (Audio279815$16 to $19) fill the fields below.
 */
public class Audio279815 extends TrackListActivity
{
	String lookupError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoExtra;
	String infoPath;
	boolean showingTrackInfo;

	public Audio279815()
	{
		super("Audio279815", Audio279815_PlaylistManager.class);
	}

	static void access$3100(Audio279815 owner, AudioItem item, LookupResult result)
	{
		owner.onRemoteTrackLoaded(item, result);
	}

	static void access$5100(Audio279815 owner)
	{
		owner.finishTrackInfoRequest();
	}

	static void access$4900(Audio279815 owner)
	{
		owner.applyTrackDetails();
	}

	static void access$5300(Audio279815 owner)
	{
		owner.refreshDetails();
	}

	@Override
	Playlist currentPlaylist()
	{
		return Audio279815_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio279815_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String[] details()
	{
		return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoExtra, infoPath };
	}

	@Override
	boolean detailsLoaded()
	{
		return showingTrackInfo;
	}

	@Override
	TrackLookup.LookupCallback lookupCallback(AudioItem item)
	{
		return new Audio279815$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item)
	{
		return new Audio279815$17(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item)
	{
		return new Audio279815$18(this, item);
	}

	@Override
	Runnable trackInfoError()
	{
		return new Audio279815$19(this);
	}
}
