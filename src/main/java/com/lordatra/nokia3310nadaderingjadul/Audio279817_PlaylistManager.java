package com.lordatra.nokia3310nadaderingjadul;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio279817_PlaylistManager extends IntentService {

    public static final String PREFS_NAME = "com.lordatra.nokia3310nadaderingjadul.Audio279817.PlaylistManager";

    public static final String KEY_STATUS = "STATUS";

    public static final String ACTION_CANCEL = "com.lordatra.nokia3310nadaderingjadul.Audio279817.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.lordatra.nokia3310nadaderingjadul.Audio279817.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.lordatra.nokia3310nadaderingjadul.Audio279817.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.lordatra.nokia3310nadaderingjadul.Audio279817.PlaylistManager.action.EXPAND";

    public static final String ACTION_PLAYLIST_SAVED = "com.lordatra.nokia3310nadaderingjadul.Audio279817.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED = "com.lordatra.nokia3310nadaderingjadul.Audio279817.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.lordatra.nokia3310nadaderingjadul.Audio279817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.lordatra.nokia3310nadaderingjadul.Audio279817.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_ERROR = "com.lordatra.nokia3310nadaderingjadul.Audio279817.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_FILENAME = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_TITLES_RES_ID = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_STATUS = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * The currently loaded {@link Playlist}.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the current (ie. stored in memory) {@link Playlist}. Note: it may be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the {@link PlaylistStatus} which normally represents the last action performed by the service,
     * e.g. LOADING, EXPANDING, EXPANDED, SAVING, SAVED.
     * <p>
     * The last status is stored in preferences, so its value survives the service itself being destroyed.
     *
     * @param context The context from which to retrieve the status.
     * @return The status of the service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            // The stored string must be a PlaylistStatus name, because valueOf throws
            // IllegalArgumentException otherwise. The only writer is setStatus, and it stores
            // status.name().
            status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns whether the service is currently busy expanding a {@link Playlist}.
     *
     * @param context The context from which to retrieve the status.
     * @return true if the service is busy expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the service is currently busy either loading or expanding a {@link Playlist}.
     *
     * @param context The context from which to retrieve the status.
     * @return true if the service is busy loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the service is currently busy either saving or expanding a {@link Playlist}.
     *
     * @param context The context from which to retrieve the status.
     * @return true if the service is busy saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets a new current (ie. stored in memory) {@link Playlist}.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A {@link Playlist.PlaylistFile} used to read a {@link Playlist} from, or write it to, a file.
     *
     * @see #onHandleIntent(Intent)
     */
    private volatile Playlist.PlaylistFile storage;

    /**
     * A {@link Playlist.PlaylistExpander} used to build an expanded {@link Playlist} from the current one
     * and the string array resources passed with the intent.
     *
     * @see #onHandleIntent(Intent)
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The last {@link PlaylistStatus} of the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Indicates whether the service has been cancelled by the user.
     */
    private volatile boolean cancelled;

    public Audio279817_PlaylistManager() {
        // This names the worker thread that runs onHandleIntent.
        super("Audio279817_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running load has its storage
        // marked cancelled, and only a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day (86,400,000 ms) is treated as
                // stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // The checks run after the read because a cancel from onStartCommand or
                    // onDestroy can arrive on another thread while load is still working. Any
                    // of the three flags turns the result into CANCELLED_LOADING, even if a
                    // playlist was read.
                    if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // set new cached playlist
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast is sent,
                                // so a receiver that calls getCurrentPlaylist() sees the new
                                // playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // broadcast the failure, with the current status as its reason
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The reason comes from loadPlaylist, which sets STALE, NOT_FOUND or
                            // ERROR_LOADING before returning null.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // broadcast an error
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // broadcast an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // get the filename, pick the current playlist then save
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // expand the current playlist; on success make it current, broadcast it and optionally save it
                Playlist toExpand = currentPlaylist;
                if (toExpand != null) {
                    Playlist playlist = null;
                    // The id is captured before expansion so that error broadcasts can still name
                    // the playlist that was being expanded.
                    String expandedId = toExpand.id;

                    // All four resource ids must be supplied. A missing extra gives 0, which
                    // Resources.getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. A null filename still passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.creator = toExpand.creator;
                                expander.info = toExpand.info;
                                expander.annotation = toExpand.annotation;
                                expander.image = toExpand.image;
                                playlist = expander.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // This is checked after the expansion, not only before it, because the
                    // expander can be cancelled from the main thread while addTracks() is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // send new current playlist by broadcast
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes current before
                                // ACTION_PLAYLIST_EXPANDED is sent, so receivers can read it at
                                // once.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // broadcast an error
                            broadcastError(null, expandedId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast an error
                    broadcastError(null, null);
                }

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (storage != null ) {
                storage.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a {@link Playlist} from the given file.
     *
     * @param filename the file to read
     * @param maxAge   the maximum age in milliseconds, or 0 or less for no limit
     * @return the playlist, or null if it is missing, stale or could not be read
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.storage = new Playlist.PlaylistFile();
        if (this.storage != null) {
            // do the actual load
            // if error, set status as so and return null playlist
            try {
                // The time is taken before the read, so the time spent reading is not counted in
                // the file's age.
                final long now = System.currentTimeMillis();
                this.storage.load(this, filename);
                if (this.storage.isCancelled() || this.storage.hasFailed()) {
                    // a cancelled load only leaves the null playlist; a failed one is reported
                    if (this.storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with now = 10,000 and timestamp = 4,000, age is 6,000. With
                    // maxAge = 5,000 the file is STALE. A negative age, meaning a timestamp in the
                    // future, also counts as stale. A maxAge of 0 or less disables the check.
                    final long age = (now - this.storage.timestamp);
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ffe) {
                // set playlist to null, return it
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set again here because this method is also reached from the expand path,
            // where the status is EXPANDED at this point.
            setStatus(PlaylistStatus.SAVING);
            this.storage = new Playlist.PlaylistFile(playlist);
            if (this.storage != null) {
                // do the actual save
                // on error, fall through and report it
                try {
                    this.storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // send info by broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    // Returning here skips the error report below, which every failed path
                    // reaches.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // store the status in preferences so it survives the service
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows. A receiver calling getStatus() therefore sees the matching value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // send info by broadcast
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status as its reason, so callers set the status before
        // calling this.
        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

}
