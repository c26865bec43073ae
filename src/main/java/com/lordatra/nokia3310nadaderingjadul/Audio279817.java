package com.lordatra.nokia3310nadaderingjadul;

/**
 * A screen listing the tracks of the playlist that Audio279817_PlaylistManager loads. Its callbacks
 * (Audio279817$16 to $19) fill the fields below.
 */
public class Audio279817 extends TrackListActivity
{
	String errorMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackPath;
	boolean infoLoaded;

	public Audio279817()
	{
		super("Audio279817", Audio279817_PlaylistManager.class);
	}

	static void access$3100(Audio279817 owner, AudioItem item, LookupResult result)
	{
		owner.onRemoteTrackLoaded(item, result);
	}

	static void access$5100(Audio279817 owner)
	{
		owner.finishTrackInfoRequest();
	}

	static void access$4900(Audio279817 owner)
	{
		owner.applyTrackDetails();
	}

	static void access$5300(Audio279817 owner)
	{
		owner.refreshDetails();
	}

	@Override
	Playlist currentPlaylist()
	{
		return Audio279817_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio279817_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String[] details()
	{
		return new String[] { trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath };
	}

	@Override
	boolean detailsLoaded()
	{
		return infoLoaded;
	}

	@Override
	TrackLookup.LookupCallback lookupCallback(AudioItem item)
	{
		return new Audio279817$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item)
	{
		return new Audio279817$17(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item)
	{
		return new Audio279817$18(this, item);
	}

	@Override
	Runnable trackInfoError()
	{
		return new Audio279817$19(this);
	}
}
