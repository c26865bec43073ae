/*
 * Ties the shared track-list screen to the Audio279817 playlist manager and holds the details of
 * the last long-pressed track. TrackListActivity asks the factory methods below for a callback per
 * item. Playback results go to onRemoteTrackLoaded, and lookup errors keep their message. Tag
 * results fill the track fields, which are then formatted into the details dialog.
 */
package com.lordatra.nokia3310nadaderingjadul;

import android.widget.Toast;

/**
 * A screen listing the tracks of the playlist that Audio279817_PlaylistManager loads. Its callbacks
 * (the classes nested at the end) fill the fields below.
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

	/**
	 * The name builds the manager's action and broadcast strings and the file name, for example
	 * Audio279817.playlist.
	 */
	public Audio279817()
	{
		super("Audio279817", Audio279817_PlaylistManager.class);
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

	/**
	 * The order matches the six format arguments of track_details_text. trackComment fills the
	 * note slot and is always set to an empty string.
	 */
	@Override
	String[] details()
	{
		return new String[] { trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath };
	}

	/**
	 * Starts false. Once a tag callback sets it, each later refreshDetails drops the cached dialog
	 * 2.
	 */
	@Override
	boolean detailsLoaded()
	{
		return infoLoaded;
	}

	@Override
	TrackLookup.LookupCallback lookupCallback(AudioItem item)
	{
		return new PlaybackListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item)
	{
		return new TrackInfoListener(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item)
	{
		return new TrackInfoEmptyRunnable(this, item);
	}

	@Override
	Runnable trackInfoError()
	{
		return new TrackInfoErrorRunnable(this);
	}

	static final class PlaybackListener implements TrackLookup.LookupCallback
	{
		final Audio279817 audio;
		final AudioItem item;

		PlaybackListener(Audio279817 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onResult(LookupResult result)
		{
			audio.onRemoteTrackLoaded(item, result);
		}

		@Override
		public final void onError(String message, int status)
		{
			switch (status)
			{
				// error statuses keep their message
				case -3:
				case -1:
					audio.errorMessage = message;
				// Any other status leaves errorMessage as it was.
				default:
					break;
			}
		}
	}

	static final class TrackInfoListener implements TrackInfoCallback
	{
		final Audio279817 audio;
		final AudioItem item;

		TrackInfoListener(Audio279817 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo tag)
		{
			// Dialog 3 is the progress dialog that readTrackInfo opened. Clearing the pending
			// request means any later result posted for it is dropped.
			audio.removeDialog(3);
			audio.finishTrackInfoRequest();
			audio.trackTitle = item.title;

			// readTrackInfo passes only non-empty tags here, so the else branch only guards a
			// direct call with null.
			if (tag != null)
			{
				audio.trackArtist = tag.artist;
				audio.trackAlbum = tag.album;
				audio.trackGenre = tag.genre;
			}
			else
			{
				audio.trackArtist = "";
				audio.trackAlbum = "";
				audio.trackGenre = "";
			}

			audio.trackComment = "";
			audio.trackPath = item.path;
			// The fields must be set before formatting, and infoLoaded must be set before
			// refreshDetails. Otherwise showDialog(2) would reuse the dialog holding the earlier
			// text.
			audio.applyTrackDetails();
			audio.infoLoaded = true;
			audio.refreshDetails();
			audio.showDialog(2);
		}
	}

	static final class TrackInfoEmptyRunnable implements Runnable
	{
		final Audio279817 audio;
		final AudioItem item;

		TrackInfoEmptyRunnable(Audio279817 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			audio.removeDialog(3);
			audio.finishTrackInfoRequest();
			audio.trackTitle = item.title;
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
			audio.trackComment = "";
			audio.trackPath = item.path;
			audio.applyTrackDetails();
			audio.infoLoaded = true;
			audio.refreshDetails();
			audio.showDialog(2);
		}
	}

	static final class TrackInfoErrorRunnable implements Runnable
	{
		final Audio279817 audio;

		TrackInfoErrorRunnable(Audio279817 audio)
		{
			this.audio = audio;
		}

		@Override
		public final void run()
		{
			// Dialog 3 is closed here too, so that the progress dialog does not stay open after a
			// failed read.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
