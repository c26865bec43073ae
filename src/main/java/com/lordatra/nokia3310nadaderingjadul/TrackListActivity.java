package com.lordatra.nokia3310nadaderingjadul;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the four screens share: each lists the tracks of the playlist that its own playlist manager
 * loads (or, the first time, expands from the track arrays and saves), plays a track on a tap and
 * shows a track's details on a long press. The screens keep the detail fields that their callbacks
 * fill; details() hands them back here.
 */
abstract class TrackListActivity extends Activity
{
	static final String EXTRA = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.";

	private final String name;
	private final Class<? extends Service> manager;
	ListView list;
	MediaPlayer player;
	/** Stands for the tag read in flight; a result arriving for another, or none, is dropped. */
	private Object pendingTrackInfo;
	private String detailsText = "";

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
			{
				setCurrentPlaylist(new Playlist(name, String.valueOf(getTitle())));
				startService(managerIntent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
						.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
						.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
						.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
						.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types));
			}
			else
				showTracks();
		}
	};

	TrackListActivity(String name, Class<? extends Service> manager)
	{
		this.name = name;
		this.manager = manager;
	}

	abstract Playlist currentPlaylist();
	abstract void setCurrentPlaylist(Playlist playlist);
	/** Title, artist, album, genre, note and path of the track whose details are shown. */
	abstract String[] details();
	abstract boolean detailsLoaded();
	abstract TrackLookup.LookupCallback lookupCallback(AudioItem item);
	abstract TrackInfoCallback trackInfoCallback(AudioItem item);
	abstract Runnable noTrackInfo(AudioItem item);
	abstract Runnable trackInfoError();

	private Intent managerIntent(String action)
	{
		return new Intent(this, manager).setAction("com.lordatra.nokia3310nadaderingjadul." + name + ".PlaylistManager.action." + action)
				.putExtra(EXTRA + "FILENAME", name + ".playlist");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		list.setOnItemClickListener((parent, view, position, id) -> {
			AudioItem item = currentPlaylist().tracks.get(position);
			new TrackLookup(this).lookup(item, lookupCallback(item));
		});
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			readTrackInfo(currentPlaylist().tracks.get(position));
			return true;
		});
		setContentView(list);
		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
			filter.addAction("com.lordatra.nokia3310nadaderingjadul." + name + ".PlaylistManager.broadcast." + broadcast);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
		startService(managerIntent("LOAD"));
	}

	private void showTracks()
	{
		List<String> titles = new ArrayList<String>();
		for (AudioItem item : currentPlaylist().tracks)
			titles.add(item.title);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	/** Stops and releases the player that was playing, and starts the one the lookup prepared. */
	void onRemoteTrackLoaded(AudioItem item, LookupResult result)
	{
		if (player != null)
		{
			player.stop();
			player.release();
		}
		player = result.player;
		player.start();
	}

	/** Reads the item's tags off the main thread, then hands them to the screen's callbacks. */
	private void readTrackInfo(final AudioItem item)
	{
		showDialog(3);
		final Object request = new Object();
		pendingTrackInfo = request;
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			Runnable result;
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try
			{
				retriever.setDataSource(this, Uri.parse(item.path));
				final TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
				result = info.isEmpty() ? noTrackInfo(item) : () -> trackInfoCallback(item).onTrackInfo(info);
			}
			catch (RuntimeException e)
			{
				result = trackInfoError();
			}
			try
			{
				retriever.release();
			}
			catch (IOException ignored)
			{
				// nothing was held open
			}
			final Runnable deliver = result;
			main.post(() -> {
				if (pendingTrackInfo == request)
					deliver.run();
			});
		}).start();
	}

	void finishTrackInfoRequest()
	{
		pendingTrackInfo = null;
	}

	void applyTrackDetails()
	{
		detailsText = getString(R.string.track_details_text, (Object[]) details());
	}

	/** Drops dialog 2 built for earlier details, so that showDialog(2) builds it anew. */
	void refreshDetails()
	{
		if (detailsLoaded())
			removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 2)
			return new AlertDialog.Builder(this).setTitle(R.string.track_details).setMessage(detailsText)
					.setPositiveButton(android.R.string.ok, null).create();
		if (id == 3)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.reading_track_info));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy()
	{
		pendingTrackInfo = null;
		unregisterReceiver(receiver);
		if (player != null)
		{
			player.release();
			player = null;
		}
		super.onDestroy();
	}
}
