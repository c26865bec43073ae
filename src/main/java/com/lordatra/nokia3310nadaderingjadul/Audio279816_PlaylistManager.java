/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through broadcast intents. A load reads a playlist file and keeps it only
 * if it is fresh enough; an expand builds a new playlist from the current one plus string-array
 * resources and can then save it; a save writes the current playlist to a file. The result lives
 * in the static currentPlaylist, which package-level accessors share with other components. The
 * progress status is kept in a field and also persisted to SharedPreferences, so static helpers
 * can query it from any context. A cancel request is caught in onStartCommand on the main thread,
 * which signals the running loader or expander through volatile fields.
 */
package com.lordatra.nokia3310nadaderingjadul;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio279816_PlaylistManager extends IntentService
{
	/**
	 * Broadcast actions for results; the error broadcast carries extraStatus so a receiver can
	 * tell which operation failed or was cancelled, and the not-loaded broadcast carries it to say
	 * why nothing was loaded.
	 */
	public static final String broadcastErrorAction = "com.lordatra.nokia3310nadaderingjadul.Audio279816.PlaylistManager.broadcast.ERROR";
	public static final String broadcastNotLoadedAction = "com.lordatra.nokia3310nadaderingjadul.Audio279816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String broadcastLoadedAction = "com.lordatra.nokia3310nadaderingjadul.Audio279816.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String broadcastExpandedAction = "com.lordatra.nokia3310nadaderingjadul.Audio279816.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String broadcastSavedAction = "com.lordatra.nokia3310nadaderingjadul.Audio279816.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Extra keys shared by request intents and result broadcasts; the resource-ID extras name
	 * string arrays that expansion reads with getStringArray.
	 */
	public static final String extraStatus = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.STATUS";
	public static final String extraFileName = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.FILENAME";
	public static final String extraPlaylistId = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.PLAYLIST_ID";
	public static final String extraMaxAgeMillisecs = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String extraFilesResID = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.FILES_RES_ID";
	public static final String extraTitlesResID = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.TITLES_RES_ID";
	public static final String extraDescsResID = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String extraTrackTypesResID = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String extraSaveAfterExpanding = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Request actions handled by onHandleIntent, except cancel, which must act in onStartCommand
	 * because the worker thread handles queued intents strictly in turn and would only see it
	 * after the running job ends.
	 */
	public static final String actionLoadPlaylist = "com.lordatra.nokia3310nadaderingjadul.Audio279816.PlaylistManager.action.LOAD";
	public static final String actionSavePlaylist = "com.lordatra.nokia3310nadaderingjadul.Audio279816.PlaylistManager.action.SAVE";
	public static final String actionExpandPlaylist = "com.lordatra.nokia3310nadaderingjadul.Audio279816.PlaylistManager.action.EXPAND";
	public static final String actionCancelOperation = "com.lordatra.nokia3310nadaderingjadul.Audio279816.PlaylistManager.action.CANCEL";
	
	/**
	 * Preferences file holding the persisted status under the key spStatus.
	 */
	private static final String spName = "com.lordatra.nokia3310nadaderingjadul.Audio279816.PlaylistManager";
	
	private static final String spStatus = "STATUS";
	
	/**
	 * Static so the loaded or expanded playlist outlives this service instance and is reachable
	 * without binding; load and expand replace it only on success.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirror of the persisted status; volatile because onDestroy reads it on the main thread while
	 * the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Current file job, replaced by each load and save; volatile because onStartCommand and
	 * onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a cancel request; load checks it after the file read and expand checks it before
	 * building.
	 */
	private volatile boolean cancelled = false;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * Reads the persisted status so any component can ask without a service instance; valueOf
	 * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(spStatus))
		{
			String s = sp.getString(spStatus, PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(s);
		}
		
		return PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Writes the field first, then the preference with commit, which writes synchronously, so a
	 * static getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences(spName, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(spStatus, status.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so either check is true while an
	 * expansion runs.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sends the current status field, so callers must set the failing status before calling;
	 * filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio279816_PlaylistManager.broadcastErrorAction);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio279816_PlaylistManager.extraStatus, this.status.name());
		if (filename != null)
			broadcastIntent.putExtra(Audio279816_PlaylistManager.extraFileName, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(Audio279816_PlaylistManager.extraPlaylistId, playlistId);
		this.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Marks an unfinished load as cancelled and cancels an unfinished expander when the service is
	 * torn down.
	 */
	@Override
	public void onDestroy()
	{
		// a running save is left to finish
		if (this.status != PlaylistStatus.SAVING && 
				this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
		{
			this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio279816_PlaylistManager()
	{
		super("Audio279816_PlaylistManager");
	}
	

	/**
	 * Returns null when the load is cancelled, fails, finds no file or finds a stale file. On
	 * cancel the status stays as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistFile();
		
		if (this.loader != null)
		{
			try
			{
				long currentTime = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				
				if (this.loader.isCancelled() || this.loader.hasFailed())
				{
					if (this.loader.hasFailed())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// Age is measured from the time taken before the read, so read time does not
				// count. With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms
				// earlier gives fileAge 90,000,000, over the limit, so the status becomes STALE
				// and null is returned.
				long fileAge = currentTime - this.loader.timestamp;
				
				// A limit of zero or less disables the age check; with a positive limit, a
				// negative age from a timestamp later than currentTime counts as stale.
				if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs))
				{
					playlist = this.loader.toPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
				}
				else
					this.setStatus(PlaylistStatus.STALE);
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
		// broadcast before any file work.
		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		// Replacing loader with a file that wraps the playlist lets a cancel request reach the
		// save through the same field.
		this.loader = new Playlist.PlaylistFile(playlist);
		
		if (this.loader != null)
		{
			try
			{
				this.loader.save(this, filename);
				// SAVED is set before the broadcast so a receiver calling getStatus sees it.
				this.setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio279816_PlaylistManager.broadcastSavedAction);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Audio279816_PlaylistManager.extraFileName, filename);
				this.sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Runs on the worker thread; each branch sets its in-progress status first so isLoading,
	 * isSaving and isExpanding report it while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (actionLoadPlaylist.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(extraFileName);
				// A missing extra defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the
				// product fits in an int before widening to long.
				long maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, 24 * 60 * 60 * 1000);
				
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING rather than not-loaded even if a playlist came back.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || 
							(this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio279816_PlaylistManager.broadcastLoadedAction);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before sending so a receiver reading
							// getCurrentPlaylist gets the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio279816_PlaylistManager.extraFileName, filename);
							this.sendBroadcast(broadcastIntent);
						}
					}
					else // == null
					{
						// The status left by loadPlaylist, such as NOT_FOUND, STALE or
						// ERROR_LOADING, goes in extraStatus so receivers learn why nothing was
						// loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio279816_PlaylistManager.broadcastNotLoadedAction);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio279816_PlaylistManager.extraStatus, this.status.name());
						broadcastIntent.putExtra(Audio279816_PlaylistManager.extraFileName, filename);
						this.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (actionExpandPlaylist.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist, so a load or
				// setCurrentPlaylist must come first; without one the request fails with
				// ERROR_EXPANDING.
				Playlist originalPlaylist = currentPlaylist;
				Playlist playlist = null;
				String originalPlaylistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				
				if (originalPlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else
				{
					originalPlaylistId = originalPlaylist.id;
					// The four IDs must name string-array resources; a missing extra gives 0.
					filesResId = intent.getIntExtra(extraFilesResID, 0);
					titlesResId = intent.getIntExtra(extraTitlesResID, 0);
					descriptionsResId = intent.getIntExtra(extraDescsResID, 0);
					trackTypesResId = intent.getIntExtra(extraTrackTypesResID, 0);
					filename = intent.getStringExtra(extraFileName);
					// Saving needs both the extra flag and a non-empty filename; a null filename
					// passes this test, and savePlaylist then ends with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extraSaveAfterExpanding, false);

					// A local snapshot of the flag lets the final branch skip ERROR_EXPANDING when
					// the run was cancelled before building, since playlist is then null too.
					boolean cancelled = this.cancelled;
					if (cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalPlaylist.id);
					}
					else
					{
						if (originalPlaylist != null)
						{
							Resources res = getResources();
							
							if (res != null)
							{
								// Only the ID and title go to the constructor; the other metadata
								// is copied onto the expander field by field below.
								this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
								
								if (this.expander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] desc = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(trackTypesResId);
									this.expander.creator = originalPlaylist.creator;
									this.expander.info = originalPlaylist.info;
									this.expander.annotation = originalPlaylist.annotation;
									this.expander.image = originalPlaylist.image;
									
									playlist = this.expander.addTracks(files, titles, desc, types).build();
								}
							}
						}
					}

					// An expander cancelled during the build takes precedence over any playlist it
					// returned.
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalPlaylistId);
					}
					else if (playlist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
					
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio279816_PlaylistManager.broadcastExpandedAction);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio279816_PlaylistManager.extraPlaylistId, playlist.id);
							this.sendBroadcast(broadcastIntent);
						}

						// The save runs after the expanded broadcast, so the final persisted
						// status is SAVED or ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding)
							this.savePlaylist(playlist, filename);
					}
					else if (!cancelled) // == null
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, originalPlaylistId);
					}
				}
			}
			else if (actionSavePlaylist.equals(action))
			{
				// savePlaylist sets SAVING again; it writes the static current playlist, and a
				// null playlist yields ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(extraFileName);
				this.savePlaylist(playlist, filename);
			}
			else if (actionCancelOperation.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each start request arrives, ahead of the worker queue, so the
		// running job sees the cancel at once.
		if (intent != null && actionCancelOperation.equals(intent.getAction()))
		{
			this.cancelled = true;
			
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
			
			if (this.expander != null)
				this.expander.cancel();
			
			// stopSelf ends the service, and onDestroy then repeats the cancellation on anything
			// still pending or running.
			this.stopSelf();
		}
		
		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
