/*
 * Loads, expands and saves playlists as queued work on the IntentService worker thread, one intent
 * at a time. The loaded or expanded playlist is kept in a static field, which other components
 * read directly. Each step writes its status to private shared preferences, so the static query
 * methods report progress from any context. Results go out as broadcasts (loaded, not loaded,
 * expanded, saved, error). CANCEL is acted on in onStartCommand on the main thread, before
 * queuing, and flags the running loader or expander. EXPAND and SAVE work on whatever playlist an
 * earlier LOAD or setCurrentPlaylist left in place.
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

public class Audio279814_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and caller; it is held only in memory, unlike the status.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
   * nothing in this class clears it.
   */
  private volatile boolean cancelled = false;
  /**
   * Used for both loading and saving; savePlaylist replaces it, so it refers to the most recent
   * file operation.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the last value passed to setStatus; broadcasts report this copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio279814_PlaylistManager()
  {
    super("Audio279814_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  // The last status is persisted so other components can query it
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    // Gives UNKNOWN when the preferences or key are absent; a stored name that is not an enum
    // constant makes valueOf throw IllegalArgumentException.
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.lordatra.nokia3310nadaderingjadul.Audio279814.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return storedStatus;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static boolean isLoading(ContextWrapper wrapper)
  {
    // EXPANDING counts as loading here and as saving in isSaving, so an expand reports both.
    PlaylistStatus storedStatus = getStatus(wrapper);
    if ((storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = getStatus(wrapper);
    if ((storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // Outside SAVING, a pending or running load is marked cancelled by setting its state field
    // directly; during SAVING the loader is left alone.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.lordatra.nokia3310nadaderingjadul.Audio279814.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted before the extras are checked, so observers see it even for a
        // request that fails at once.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.FILENAME");
        // The default max age is one day.
        long maxAge = intent.getLongExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A missing or empty file name ends the request with ERROR_LOADING; a null name is simply
        // left out of the error broadcast.
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Cancellation is checked before the result, so a cancelled request reports
          // CANCELLED_LOADING even if a playlist came back.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.lordatra.nokia3310nadaderingjadul.Audio279814.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced before broadcasting so receivers calling
              // getCurrentPlaylist see the new one.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(loadedIntent);
            }
          }
          else
          {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.lordatra.nokia3310nadaderingjadul.Audio279814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(notLoadedIntent);
          }
        }
      }
      else if ("com.lordatra.nokia3310nadaderingjadul.Audio279814.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding builds on the playlist a previous LOAD or setCurrentPlaylist put in place.
        Playlist current = currentPlaylist;
        if (current != null)
        {
          String playlistId = current.id;
          // The four string-array resource ids are expected as extras and are read as parallel
          // arrays of track data.
          int filesResId = intent.getIntExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // Saving needs the flag and a non-empty name; a null name passes this test but
          // savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            expanded = null;
          }
          else if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The new playlist keeps the current one's id, title and metadata, and its tracks
              // come from the four arrays.
              this.expander = new Playlist.PlaylistExpander(current.id, current.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.creator = current.creator;
                this.expander.info = current.info;
                this.expander.annotation = current.annotation;
                this.expander.image = current.image;
                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // An expander cancelled from onStartCommand wins over any result it built.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.lordatra.nokia3310nadaderingjadul.Audio279814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Published before the broadcast, as in the load path, so receivers read the
              // expanded playlist.
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              // Runs in the same work item after the EXPANDED broadcast, moving the status on to
              // SAVING and then SAVED or ERROR_SAVING.
              savePlaylist(expanded, fileName);
            }
          }
          else if (!this.cancelled)
          {
            // Reached only when not cancelled; the cancelled branch above has already broadcast
            // CANCELLED_EXPANDING.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no current playlist the error carries neither a file name nor a playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.lordatra.nokia3310nadaderingjadul.Audio279814.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; a null playlist or missing name ends as
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.lordatra.nokia3310nadaderingjadul.Audio279814.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread while the worker may be busy, which is how a cancel reaches
    // work already in progress.
    if ((intent != null) && ("com.lordatra.nokia3310nadaderingjadul.Audio279814.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued, but its branch in onHandleIntent does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistFile();
    if (this.loader != null) {
      try
      {
        // The clock is read before loading, so the age is measured from when the request started.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        // A cancelled load returns null and leaves the status at LOADING; a failed one sets
        // ERROR_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // A positive maxAge rejects playlists older than it (or dated in the future)
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFound)
      {
        // FileNotFoundException is an IOException, so it must be caught first to give NOT_FOUND
        // rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // Invalid input and IOException both fall through to the ERROR_SAVING broadcast at the end;
    // only success returns early.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The new loader wraps the playlist being written, and onDestroy and CANCEL then act on it.
      this.loader = new Playlist.PlaylistFile(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.lordatra.nokia3310nadaderingjadul.Audio279814.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.lordatra.nokia3310nadaderingjadul.Audio279814.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so a getStatus call made after this returns sees the new
        // value.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.lordatra.nokia3310nadaderingjadul.Audio279814.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the current status, so callers set the status before calling this; null names or ids
    // are left out of the extras.
    errorIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(errorIntent);
  }
}
