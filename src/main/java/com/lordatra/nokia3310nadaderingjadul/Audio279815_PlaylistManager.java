/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread. It reports each outcome as a broadcast and records progress as a PlaylistStatus in
 * private shared preferences, so other components can poll it through readStatus and the is*
 * helpers. A loaded or expanded playlist is kept in the static currentPlaylist, which later expand
 * and save jobs read back. Cancel intents are caught in onStartCommand on the main thread. They
 * set the cancelled flag and cancel whichever file or expander task is in flight, and the worker
 * checks this once the task returns.
 */
package com.lordatra.nokia3310nadaderingjadul;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio279815_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance in the process. It holds the last playlist a load
	 * or expand produced and stays null until one succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread. Nothing here clears cancelled once it
	 * is set.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast copy
	 * its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio279815_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio279815_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						Audio279815_Extra.FILENAME);
				// Defaults to one day when the extra is absent; a value of zero or less turns off
				// the age check in loadPlaylist.
				long maxAgeMillis =
						intent.getLongExtra(Audio279815_Extra.MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A missing or empty filename fails at once with ERROR_LOADING, without creating a
				// file task.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns, so a cancel wins
					// even if a playlist was read, and currentPlaylist is then left unchanged.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) ||
							(expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The NOT_LOADED broadcast carries the status loadPlaylist set (STALE,
						// NOT_FOUND or ERROR_LOADING), so receivers can tell why nothing was
						// loaded.
						if (playlist == null) {
							final Intent bIntent = new Intent();
							bIntent.setAction(Audio279815_Broadcast.PLAYLIST_NOT_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bIntent.putExtra(Audio279815_Extra.STATUS,
									status.name());
							bIntent.putExtra(Audio279815_Extra.FILENAME,
									filename);
							sendBroadcast(bIntent);
						} else {
							final Intent bIntent = new Intent();
							bIntent.setAction(Audio279815_Broadcast.PLAYLIST_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The LOADED broadcast carries only the filename, so receivers fetch
							// the playlist through getCurrentPlaylist.
							currentPlaylist = playlist;
							bIntent.putExtra(Audio279815_Extra.FILENAME,
									filename);
							sendBroadcast(bIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist source = getCurrentPlaylist();
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String sourceId = source.id;
					// Each resource id defaults to 0 when missing; the four arrays go to addTracks
					// in this same order.
					final int filesResId =
							intent.getIntExtra(Audio279815_Extra.FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(Audio279815_Extra.TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							Audio279815_Extra.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							Audio279815_Extra.TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(Audio279815_Extra.FILENAME);
					// A null filename passes this test and then fails inside savePlaylist with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) &&
							intent.getBooleanExtra(
									Audio279815_Extra.SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else {
						final Resources res = getResources();
						if (res == null) {
							playlist = null;
						} else {
							// The expander copies the source's id, title, creator, info,
							// annotation and image before the tracks are added.
							expandTask = new Playlist.PlaylistExpander(source.id,
									source.title);
							if (expandTask == null) {
								playlist = null;
							} else {
								final String[] files =
										res.getStringArray(filesResId);
								final String[] titles =
										res.getStringArray(titlesResId);
								final String[] descriptions =
										res.getStringArray(descriptionsResId);
								final String[] trackTypes =
										res.getStringArray(trackTypesResId);
								expandTask.creator = source.creator;
								expandTask.info = source.info;
								expandTask.annotation = source.annotation;
								expandTask.image = source.image;
								playlist = expandTask.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// Outcomes are checked in order: expander cancelled, null result without the
					// flag, then success. Example: if cancelled was already true before expanding,
					// the earlier branch has already broadcast, and here playlist is null and
					// cancelled is true, so nothing more is sent.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else if (playlist == null && !cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						final Intent bIntent = new Intent();
						bIntent.setAction(Audio279815_Broadcast.PLAYLIST_EXPANDED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bIntent.putExtra(Audio279815_Extra.PLAYLIST_ID,
								playlist.id);
						sendBroadcast(bIntent);
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename =
						intent.getStringExtra(Audio279815_Extra.FILENAME);
				// Saves whatever currentPlaylist holds; with none, savePlaylist ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a job that
		// is still being handled; the queued cancel intent itself does nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null) {
				fileTask.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A file task is left alone while status is SAVING, so a save in progress can finish; a
		// pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && fileTask != null) {
			if (fileTask.isPending() || fileTask.isRunning()) {
				fileTask.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		// The task is stored in the field before load, so a concurrent cancel can mark it.
		fileTask = new Playlist.PlaylistFile();
		if (fileTask == null) {
			return null;
		}
		try {
			// The time is taken before loading. Example: maxAgeMillis is one day (86400000) and
			// the file timestamp is two days old, so age is 172800000 and the result is STALE. A
			// timestamp in the future gives a negative age, which is also STALE.
			final long time = System.currentTimeMillis();
			fileTask.load(this, filename);
			// A cancelled task returns null without changing status; only failure sets
			// ERROR_LOADING.
			if (fileTask.isCancelled() || fileTask.hasFailed()) {
				if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			final long age = time - fileTask.timestamp;
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			final Playlist playlist = fileTask.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			return playlist;
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	private void savePlaylist(final Playlist playlist,
			final String filename) {
		// Starts true and becomes false on a null playlist, a missing or empty filename, or an
		// IOException.
		boolean saved = true;
		if (playlist == null || filename == null || "".equals(filename)) {
			saved = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileTask lets cancel and onDestroy reach the save task; onDestroy skips it
			// while status is SAVING.
			fileTask = new Playlist.PlaylistFile(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, filename);
			} catch (final IOException e) {
				e.printStackTrace();
				saved = false;
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			final Intent bIntent = new Intent();
			bIntent.setAction(Audio279815_Broadcast.PLAYLIST_SAVED);
			bIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bIntent.putExtra(Audio279815_Extra.FILENAME, filename);
			sendBroadcast(bIntent);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		final SharedPreferences.Editor edits = prefs.edit();
		if (edits == null) {
			return;
		}
		edits.putString(PREF_STATUS, status.name());
		edits.commit();
	}

	/**
	 * Returns UNKNOWN when no status is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return status;
		}
		if (prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The STATUS extra lets receivers tell error kinds apart; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio279815_Broadcast.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio279815_Extra.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio279815_Extra.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio279815_Extra.PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while expanding.
	 */
	static boolean isLoading(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while expanding.
	 */
	static boolean isSaving(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Action names of the broadcasts this service sends.
	 */
	static class Audio279815_Broadcast {
		static final String PLAYLIST_LOADED =
				"com.lordatra.nokia3310nadaderingjadul.Audio279815.PlaylistManager.broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED =
				"com.lordatra.nokia3310nadaderingjadul.Audio279815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_EXPANDED =
				"com.lordatra.nokia3310nadaderingjadul.Audio279815.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		static final String PLAYLIST_SAVED =
				"com.lordatra.nokia3310nadaderingjadul.Audio279815.PlaylistManager.broadcast.PLAYLIST_SAVED";
		static final String ERROR =
				"com.lordatra.nokia3310nadaderingjadul.Audio279815.PlaylistManager.broadcast.ERROR";
	}

	/**
	 * Extra keys used both in incoming intents and in outgoing broadcasts.
	 */
	static class Audio279815_Extra {
		static final String STATUS =
				"com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.STATUS";
		static final String FILENAME =
				"com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.FILENAME";
		static final String MAX_AGE_MILLISECS =
				"com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String PLAYLIST_ID =
				"com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.PLAYLIST_ID";
		static final String FILES_RES_ID =
				"com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID =
				"com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID =
				"com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID =
				"com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING =
				"com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	/**
	 * Action names of incoming intents, dispatched in onHandleIntent and, for cancel, in
	 * onStartCommand.
	 */
	private static final String ACTION_CANCEL =
			"com.lordatra.nokia3310nadaderingjadul.Audio279815.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD =
			"com.lordatra.nokia3310nadaderingjadul.Audio279815.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.lordatra.nokia3310nadaderingjadul.Audio279815.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.lordatra.nokia3310nadaderingjadul.Audio279815.PlaylistManager.action.SAVE";

	/**
	 * Preferences file and key under which setStatus stores the status name.
	 */
	private static final String PREFS_NAME =
			"com.lordatra.nokia3310nadaderingjadul.Audio279815.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
}
