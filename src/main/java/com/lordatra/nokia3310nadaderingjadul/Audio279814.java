/*
 * Ties the shared track-list screen to the Audio279814 playlist manager and holds the details of
 * the last long-pressed track. TrackListActivity asks the factory methods below for one callback
 * per tapped or long-pressed item. A lookup callback either starts playback or keeps the error
 * message. A tag callback copies the item's title, path and tags into the fields, formats them and
 * opens the details dialog.
 */
package com.lordatra.nokia3310nadaderingjadul;

import android.widget.Toast;

/**
 * A screen listing the tracks of the playlist that Audio279814_PlaylistManager loads. Its callbacks
 * (the classes nested at the end) fill the fields below.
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

	/**
	 * The name builds the manager's action and broadcast strings and the playlist file name, for
	 * example the action
	 * com.lordatra.nokia3310nadaderingjadul.Audio279814.PlaylistManager.action.LOAD and the file
	 * Audio279814.playlist.
	 */
	public Audio279814()
	{
		super("Audio279814", Audio279814_PlaylistManager.class);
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

	/**
	 * The order matches the six format arguments of track_details_text: title, artist, album,
	 * genre, note, path. infoExtra fills the note slot, and both tag callbacks set it to an empty
	 * string.
	 */
	@Override
	String[] details()
	{
		return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoExtra, infoPath };
	}

	/**
	 * Starts false. Once a tag callback sets it, each later refreshDetails drops the cached dialog
	 * 2.
	 */
	@Override
	boolean detailsLoaded()
	{
		return showingTrackInfo;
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

	static final class PlaybackListener
		implements TrackLookup.LookupCallback
	{
		final Audio279814 owner;
		final AudioItem item;

		PlaybackListener(Audio279814 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onResult(LookupResult result)
		{
			this.owner.onRemoteTrackLoaded(this.item, result);
		}

		/**
		 * Code -1 means the source could not be opened and -3 that the player reported an error.
		 * Only these two codes keep the message; every other code is ignored.
		 */
		@Override
		public final void onError(String message, int code)
		{
			switch (code)
			{
			case -2:
			case 0:
			default:
				break;
			case -1:
			case -3:
				this.owner.lookupError = message;
			}
		}
	}

	static final class TrackInfoListener
		implements TrackInfoCallback
	{
		final Audio279814 owner;
		final AudioItem item;

		TrackInfoListener(Audio279814 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			// Dialog 3 is the progress dialog that readTrackInfo opened. Clearing the pending
			// request means any later result posted for it is dropped.
			this.owner.removeDialog(3);
			this.owner.finishTrackInfoRequest();
			this.owner.infoTitle = this.item.title;
			// readTrackInfo hands this callback only non-empty tags, and TrackInfo already turns
			// missing tags into empty strings, so the else branch only guards a direct call with
			// null.
			if (info != null)
			{
				this.owner.infoArtist = info.artist;
				this.owner.infoAlbum = info.album;
				this.owner.infoGenre = info.genre;
			}
			else
			{
				this.owner.infoArtist = "";
				this.owner.infoAlbum = "";
				this.owner.infoGenre = "";
			}
			this.owner.infoExtra = "";
			this.owner.infoPath = this.item.path;
			// The fields must be set before formatting, and the flag must be set before
			// refreshDetails. Otherwise showDialog(2) would reuse a dialog built with the earlier
			// text.
			this.owner.applyTrackDetails();
			this.owner.showingTrackInfo = true;
			this.owner.refreshDetails();
			this.owner.showDialog(2);
		}
	}

	static final class TrackInfoEmptyRunnable
		implements Runnable
	{
		final Audio279814 owner;
		final AudioItem item;

		TrackInfoEmptyRunnable(Audio279814 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run()
		{
			this.owner.removeDialog(3);
			this.owner.finishTrackInfoRequest();
			this.owner.infoTitle = this.item.title;
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
			this.owner.infoExtra = "";
			this.owner.infoPath = this.item.path;
			this.owner.applyTrackDetails();
			this.owner.showingTrackInfo = true;
			this.owner.refreshDetails();
			this.owner.showDialog(2);
		}
	}

	static final class TrackInfoErrorRunnable
		implements Runnable
	{
		final Audio279814 owner;

		TrackInfoErrorRunnable(Audio279814 owner)
		{
			this.owner = owner;
		}

		@Override
		public final void run()
		{
			// Closes dialog 3 and shows a long toast in place of the info dialog.
			this.owner.removeDialog(3);
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
