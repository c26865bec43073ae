package com.lordatra.nokia3310nadaderingjadul;

/**
 * A screen listing the tracks of the playlist that Audio279814_PlaylistManager loads. Its callbacks
 * (Audio279814$16 to $19) fill the fields below.
 */
public class Audio279814 extends TrackListActivity
{
	String lookupError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoExtra;
	String infoPath;
	boolean showingTrackInfo;

	public Audio279814()
	{
		super("Audio279814", Audio279814_PlaylistManager.class);
	}

	static void access$3100(Audio279814 owner, AudioItem item, LookupResult result)
	{
		owner.onRemoteTrackLoaded(item, result);
	}

	static void access$5100(Audio279814 owner)
	{
		owner.finishTrackInfoRequest();
	}

	static void access$4900(Audio279814 owner)
	{
		owner.applyTrackDetails();
	}

	static void access$5300(Audio279814 owner)
	{
		owner.refreshDetails();
	}

	@Override
	Playlist currentPlaylist()
	{
		return Audio279814_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio279814_PlaylistManager.setCurrentPlaylist(playlist);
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
		return new Audio279814$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item)
	{
		return new Audio279814$17(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item)
	{
		return new Audio279814$18(this, item);
	}

	@Override
	Runnable trackInfoError()
	{
		return new Audio279814$19(this);
	}
}
