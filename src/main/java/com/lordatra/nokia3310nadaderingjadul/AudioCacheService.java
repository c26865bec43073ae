/*
 * Keeps a link-keyed audio cache map inside a service and coordinates the helper services that
 * download files, save the map to a named file and load it back. Requests arrive as start intents
 * in onStartCommand or as direct calls from bound clients, and work is handed to FileDownloader,
 * AudioCacheSaver or AudioCacheLoader through startService. Their results come back as broadcasts
 * caught by the three inner receivers registered in onCreate. Those receivers update the shared
 * cache field and the saving and loading bookkeeping, then re-broadcast the results under
 * AudioCache action names. Switching cache files is ordered: the loaded map is saved first, and
 * the pending file is loaded only after the saver reports back.
 */
package com.lordatra.nokia3310nadaderingjadul;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.lordatra.nokia3310nadaderingjadul.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	
	/**
	 * External observer; the map's own listener passes each status change to it after sending the
	 * STATUS_CHANGE broadcast.
	 */
	private CacheListener listener;
	
	/**
	 * Created and registered once in onCreate, then unregistered and nulled in onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Name of the file whose content is the current map; it is set only when a LOADED broadcast
	 * for the awaited file arrives. While it is empty, queueCache loads directly and onDestroy
	 * saves nothing.
	 */
	private String loadedFileName = "";
	
	/**
	 * The map that the CacheStore methods delegate to. It starts as a fresh map, is replaced by
	 * the parcelled map from each successful load, and is set to null in onDestroy, which is why
	 * the delegating methods check it for null.
	 */
	private CacheStore cache = new AudioCacheMap();
	
	/**
	 * savingFileName stops saveCache from starting a second save of the same file and lets the
	 * saver receiver ignore results for other files; it is reset to empty when the result arrives.
	 */
	private boolean saving;
	private String savingFileName;
	private final Handler handler = new Handler();
	
	/**
	 * On API 33 and later the not-exported flag is passed, so other apps cannot deliver to the
	 * receiver; older versions use the plain overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Starts AudioCacheSaver with the whole map and the target name. It skips empty names, a
	 * destroyed cache, and a name that is already being saved, so a second saveCache("a.dat")
	 * before the first result arrives starts nothing.
	 */
	private void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			if (!fileName.equals(savingFileName)) {
				Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				saverIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				saverIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.FILENAME", fileName);
				saving = true;
				savingFileName = fileName;
				startService(saverIntent);
			}
		}
	}
	
	/**
	 * The CacheStore methods below delegate to the map while it exists; otherwise they return an
	 * empty item, an empty string, false or NONE, or do nothing.
	 */
	@Override
	public final CacheItem getItem(String includedLink) {
		CacheItem r;
		if (cache == null) {
			r = CacheItem.empty();
		} else {
			r = cache.getItem(includedLink);
		}
		return r;
	}
	
	@Override
	public final String getCacheDirPath() {
		String r;
		if (cache == null) {
			r = "";
		} else {
			r = cache.getCacheDirPath();
		}
		return r;
	}
	
	/**
	 * Kept on the service rather than on the map, so it survives the map being replaced by a load.
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(String includedLink, int donePercent) {
		if (cache != null) {
			cache.setProgress(includedLink, donePercent);
		}
	}

	@Override
	public final void setProgressStatus(String includedLink,
			int donePercent, CacheStatus status) {
		if (cache != null) {
			cache.setProgressStatus(includedLink, donePercent, status);
		}
	}
	
	@Override
	public final void setStatus(String includedLink, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(includedLink, status);
		}
	}
	
	@Override
	public final void setFilePath(String includedLink, String filePath) {
		if (cache != null) {
			cache.setFilePath(includedLink, filePath);
		}
	}
	
	@Override
	public final void setComplete(String includedLink, boolean complete) {
		if (cache != null) {
			cache.setComplete(includedLink, complete);
		}
	}
	
	@Override
	public final boolean containsItem(String includedLink) {
		boolean r;
		if (cache == null) {
			r = false;
		} else {
			r = cache.containsItem(includedLink);
		}
		return r;
	}
	
	@Override
	public final boolean isCached(String includedLink) {
		boolean r;
		if (cache == null) {
			r = false;
		} else {
			r = cache.isCached(includedLink);
		}
		return r;
	}
	
	@Override
	public final CacheStatus getStatus(String includedLink) {
		CacheStatus r;
		if (cache == null) {
			r = CacheStatus.NONE;
		} else {
			r = cache.getStatus(includedLink);
		}
		return r;
	}
	
	@Override
	public final String getFilePath(String includedLink) {
		String r;
		if (cache == null) {
			r = "";
		} else {
			r = cache.getFilePath(includedLink);
		}
		return r;
	}
	
	@Override
	public final String getFileName(String includedLink) {
		String r;
		if (cache == null) {
			r = "";
		} else {
			r = cache.getFileName(includedLink);
		}
		return r;
	}
	
	@Override
	public final String createFilePath(String includedLink) {
		String r;
		if (cache == null) {
			r = "";
		} else {
			r = cache.createFilePath(includedLink);
		}
		return r;
	}
	
	/**
	 * Either serves an existing file or queues a new download. Returns true when the cached file
	 * was found or the downloader was started, and false for a null cache, an empty link or
	 * unwritable external storage. When overwrite is false and the cached file still exists, the
	 * item is marked READY and ALREADY_IN_CACHE is broadcast with the autoplay flag, and nothing
	 * is downloaded.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
		boolean r = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			boolean justPlay = false;
			// A cached item whose file has disappeared leaves justPlay false and falls through to
			// a new download.
			if (!overwrite && cache.isCached(fromUri)) {
				String filePath = cache.getFilePath(fromUri);
				final File file = new File(filePath);
				if (file.exists()) {
					justPlay = true;
					cache.setStatus(fromUri, CacheStatus.READY);
					Intent doneIntent = new Intent();
					doneIntent.setAction(
							"com.lordatra.nokia3310nadaderingjadul.AudioCache.broadcast.ALREADY_IN_CACHE");
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					doneIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.FROM_URI", fromUri);
					doneIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.TO_PATH", filePath);
					doneIntent.putExtra(
							"com.lordatra.nokia3310nadaderingjadul.extra.AUTOPLAY", autoPlay);
					sendBroadcast(doneIntent);
					r = true;
				}
			}
			if (!justPlay) {
				if (StorageChecker.isExternalStorageWritable()) {
					r = true;
					// The item is marked QUEUED, the directory is created and the target path is
					// stored in the map before the downloader intent reads that path back.
					cache.setStatus(fromUri, CacheStatus.QUEUED);
					File dir = new File(cache.getCacheDirPath());
					dir.mkdirs();
					cache.setFilePath(fromUri, cache.createFilePath(fromUri));
					final Intent downloaderIntent = 
							new Intent(AudioCacheService.this,
									FileDownloader.class);
					downloaderIntent.putExtra(
							"com.lordatra.nokia3310nadaderingjadul.extra.FROM_URI", fromUri);
					downloaderIntent.putExtra(
							"com.lordatra.nokia3310nadaderingjadul.extra.TO_PATH", cache.getFilePath(fromUri));
					downloaderIntent.putExtra(
							"com.lordatra.nokia3310nadaderingjadul.extra.ACCEPT_HEADER", "audio/*");
					downloaderIntent.putExtra(
							"com.lordatra.nokia3310nadaderingjadul.extra.AUTOPLAY", autoPlay);
					downloaderIntent.putExtra(
							"com.lordatra.nokia3310nadaderingjadul.extra.OVERWRITE", false);	
					ArrayList<String> s = new ArrayList<String>();
					s.add("text/html");
					downloaderIntent.putStringArrayListExtra(
							"com.lordatra.nokia3310nadaderingjadul.extra.UNACCEPTABLE_MIME_TYPES", s);
					startService(downloaderIntent);
				} else {
					r = false;
				}
			} 
		} 
		return r;
	}
	
	/**
	 * Same role as the saving pair above: it blocks a duplicate load of one file and filters
	 * loader results.
	 */
	private boolean loading;
	private String loadingFileName;
	
	/**
	 * File to load once the current save finishes; queueCache sets it and the saver receiver
	 * consumes it.
	 */
	private String pendingFileName = "";
	
	/**
	 * Loading the file that was pending clears it, so it is not loaded a second time after a save.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			if (!fileName.equals(loadingFileName)) {
				Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.FILENAME", fileName);
				loading = true;
				loadingFileName = fileName;
				startService(loaderIntent);
				if (fileName.equals(pendingFileName)) {
					pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * With nothing loaded yet, the file is loaded at once. Example: with "a.dat" loaded,
	 * queueCache("b.dat") stores "b.dat" as pending and saves "a.dat". The saver's result for
	 * "a.dat" then starts the load of "b.dat", and its LOADED result makes "b.dat" the loaded
	 * file. Queueing the file that is already loaded only clears any pending switch.
	 */
	public final void queueCache(String fileName) {
		if (fileName.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(fileName);
			} else {
				if (!fileName.equals(loadedFileName)) {
					pendingFileName = fileName;
					saveCache(loadedFileName);
				} else {
					pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Sends FileDownloader a CANCEL action only for a DOWNLOADING item; QUEUED items and every
	 * other status are left alone. The CANCELLED status is set when the downloader's CANCELLED
	 * broadcast arrives.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheStatus status = cache.getStatus(fromUri);
			if (status != CacheItem.CacheStatus.QUEUED) {
				if (status == CacheItem.CacheStatus.DOWNLOADING) {
					Intent broadcastIntent = new Intent(
						"com.lordatra.nokia3310nadaderingjadul.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(),
						FileDownloader.class);
					broadcastIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.FROM_URI",
						fromUri);
					startService(broadcastIntent);
				} 
			} 
		} 
	}
	
	/**
	 * Returns true as soon as storage is writable and the item is cached, before the asynchronous
	 * delete finishes; the outcome arrives later as a DELETED or ERROR broadcast. If the file is
	 * already gone, the item is reset at once to incomplete and READY, and no DELETED broadcast is
	 * sent.
	 */
	public final boolean deleteCache(final String fileName) {
		boolean r = false;
		if (cache != null && fileName != null && fileName.length() > 0) {
			if (StorageChecker.isExternalStorageWritable()) {
				if (cache.isCached(fileName)) {
					r = true;
					final String filePath = cache.getFilePath(fileName);
					if (filePath != null && filePath.length() > 0) {
						final File f = new File(filePath);
						if (f.exists()) {
							final FileDeleteTask fileDeleteTask = new FileDeleteTask(
									new FileDeleteTask.DeleteListener() {

								@Override
								public final void onDeleted(boolean result) {
									if (result) {
										// The service may have been destroyed while the file was deleted.
										if (cache != null) {
											cache.setComplete(fileName, false);
											cache.setStatus(fileName, CacheStatus.READY);
										}
										
										Intent doneIntent = new Intent();
										doneIntent.setAction("com.lordatra.nokia3310nadaderingjadul.AudioCache.broadcast.DELETED");
										doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
										doneIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.FROM_URI", fileName);
										doneIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.TO_PATH", filePath);
										
										sendBroadcast(doneIntent);
										
									} else {
										
										// The failure broadcast carries a localized message naming
										// the path, with the link in FILE.
										String errorMessage = getString(
												
												R.string.unable_to_delete_file, filePath);
										
										Intent errorIntent = new Intent();
										errorIntent.setAction("com.lordatra.nokia3310nadaderingjadul.AudioCache.broadcast.ERROR");
										errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
										errorIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.ERROR_MESSAGE", errorMessage);
										errorIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.FILE", fileName);
										
										sendBroadcast(errorIntent);
									}
								}
							});
							
							fileDeleteTask.execute(filePath);
							
						} else {
							
							cache.setComplete(fileName, false);
							cache.setStatus(fileName, CacheStatus.READY);
						}
					}
				}
			}
		}
		return r;
	}
	
	// - Broadcasts
	
	final void sendCancelledBroadcast(String fileName) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.lordatra.nokia3310nadaderingjadul.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.FILENAME", fileName);
		sendBroadcast(cancelledIntent);
	}
	
	/**
	 * Generic error with an empty FILE extra, for failures that have no message or item to report.
	 */
	final void sendErrorBroadcast() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.lordatra.nokia3310nadaderingjadul.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.FILE", "");
		sendBroadcast(errorIntent);
	}
	
	final void sendStatusBroadcast(String file, CacheStatus status) {
		
		Intent statusChangeIntent = new Intent();
		statusChangeIntent.setAction("com.lordatra.nokia3310nadaderingjadul.AudioCache.broadcast.STATUS_CHANGE");
		statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusChangeIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.STATUS", status.name());
		statusChangeIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.FILE", file);
		
		sendBroadcast(statusChangeIntent);
	}
	
	// -------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate() {
		// Replacing the shared EMPTY instance keeps later writes off that shared object.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// The loader receiver attaches the same wrapper to each newly loaded map.
		cache.setListener(new CacheListener() {

			@Override
			public final void onStatusChanged(String includedLink,
					CacheStatus status) {
				sendStatusBroadcast(includedLink, status);
				if (listener != null) {
					listener.onStatusChanged(includedLink, status);
				}
			}
		});
		// Each receiver is created only when its field is null, so a repeat call does not register
		// it twice; registering the saver and the loader also resets their in-progress state.
		if (downloaderReceiver == null) {
			final IntentFilter downloaderFilter = new IntentFilter("com.lordatra.nokia3310nadaderingjadul.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.lordatra.nokia3310nadaderingjadul.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.lordatra.nokia3310nadaderingjadul.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.lordatra.nokia3310nadaderingjadul.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter saverFilter = new IntentFilter("com.lordatra.nokia3310nadaderingjadul.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.lordatra.nokia3310nadaderingjadul.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.lordatra.nokia3310nadaderingjadul.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter loaderFilter = new IntentFilter("com.lordatra.nokia3310nadaderingjadul.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.lordatra.nokia3310nadaderingjadul.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.lordatra.nokia3310nadaderingjadul.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * Receivers are unregistered and their bookkeeping is cleared before the final save. Because
	 * savingFileName has just been reset, saving the loaded file is not skipped as a duplicate of
	 * a save that is still running. The listener is then detached and the field is nulled, so
	 * later calls get the defaults.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		saveCache(loadedFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}
	
	/**
	 * SAVE_CACHE and LOAD_CACHE fall back to the default file name; DOWNLOAD and DELETE take the
	 * link from FROM_URI; START and SET_ITEM do nothing. START_NOT_STICKY keeps the system from
	 * restarting the service after killing it unless intents are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.lordatra.nokia3310nadaderingjadul.AudioCache.action.START")) {
		} else if (action.equals("com.lordatra.nokia3310nadaderingjadul.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.lordatra.nokia3310nadaderingjadul.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.lordatra.nokia3310nadaderingjadul_cache.dat";
			}
			saveCache(fileName);
		} else if (action.equals("com.lordatra.nokia3310nadaderingjadul.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.lordatra.nokia3310nadaderingjadul.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.lordatra.nokia3310nadaderingjadul_cache.dat";
			}
			loadCache(fileName);
		} else if (action.equals("com.lordatra.nokia3310nadaderingjadul.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.lordatra.nokia3310nadaderingjadul.AudioCache.action.DOWNLOAD")) {
			final String linkKey = intent.getStringExtra(
					"com.lordatra.nokia3310nadaderingjadul.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra(
					"com.lordatra.nokia3310nadaderingjadul.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra(
					"com.lordatra.nokia3310nadaderingjadul.extra.AUTOPLAY", false);
			
			download(linkKey, overwrite, autoPlay);
			
		} else if (action.equals("com.lordatra.nokia3310nadaderingjadul.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.lordatra.nokia3310nadaderingjadul.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true; // allow rebind
	}
	
	/**
	 * Mirrors FileDownloader broadcasts into the map and re-sends them under AudioCache action
	 * names. A broadcast is ignored if its link is empty or the map does not contain it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String linkKey;
			String toPath;
			boolean autoPlay;
			if ("com.lordatra.nokia3310nadaderingjadul.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// * report downloading to cache
				linkKey = intent.getStringExtra("com.lordatra.nokia3310nadaderingjadul.extra.FROM_URI");
				if (linkKey != null && linkKey.length() > 0) {
					if (cache.containsItem(linkKey)) {
						toPath = intent.getStringExtra(
								"com.lordatra.nokia3310nadaderingjadul.extra.TO_PATH");
						cache.setStatus(linkKey, CacheStatus.DOWNLOADING);
						// * pass through notification nfo
						Intent statusIntent = new Intent();
						statusIntent.setAction("com.lordatra.nokia3310nadaderingjadul.AudioCache.broadcast.DOWNLOADING");
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						statusIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.FROM_URI", linkKey);
						statusIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.TO_PATH", toPath);
						sendBroadcast(statusIntent);
					}
				}
			}
			if ("com.lordatra.nokia3310nadaderingjadul.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// * report downloaded finished to cache
				linkKey = intent.getStringExtra("com.lordatra.nokia3310nadaderingjadul.extra.FROM_URI");
				if (linkKey != null && linkKey.length() > 0) {
					if (cache.containsItem(linkKey)) {
						toPath = intent.getStringExtra(
								"com.lordatra.nokia3310nadaderingjadul.extra.TO_PATH");
						// The item is marked complete before its status becomes DOWNLOADED, and
						// the autoplay flag is passed on unchanged.
						cache.setComplete(linkKey, true);
						cache.setStatus(linkKey, CacheStatus.DOWNLOADED);
						autoPlay =intent.getBooleanExtra(
								"com.lordatra.nokia3310nadaderingjadul.extra.AUTOPLAY", false);
						// * pass through notification nfo
						Intent doneIntent = new Intent();
						doneIntent.setAction("com.lordatra.nokia3310nadaderingjadul.AudioCache.broadcast.DOWNLOADED");
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						doneIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.FROM_URI", linkKey);
						doneIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.TO_PATH", toPath);
						doneIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.AUTOPLAY", autoPlay);
						sendBroadcast(doneIntent);
					}
				}			
			} else if ("com.lordatra.nokia3310nadaderingjadul.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// * report download cancelled to cache
				linkKey = intent.getStringExtra("com.lordatra.nokia3310nadaderingjadul.extra.FROM_URI"); 
				if (linkKey != null && linkKey.length() > 0) {
					if (cache.containsItem(linkKey)) {
						cache.setStatus(linkKey, CacheStatus.CANCELLED);
					}
				}
			} else if ("com.lordatra.nokia3310nadaderingjadul.FileDownloader.broadcast.ERROR".equals(action)) {
				// * report download error to cache
				linkKey = intent.getStringExtra("com.lordatra.nokia3310nadaderingjadul.extra.FROM_URI"); 
				if (linkKey != null && linkKey.length() > 0) {
					if (cache.containsItem(linkKey)) {
						cache.setStatus(linkKey, CacheStatus.ERROR);
						// * pass through error message
						String errorMessage = intent.getStringExtra("com.lordatra.nokia3310nadaderingjadul.extra.ERROR_MESSAGE");
						// A non-empty message is forwarded together with the link; otherwise the
						// generic error broadcast is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.lordatra.nokia3310nadaderingjadul.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.FILE", linkKey);
							sendBroadcast(errorIntent);
						} else {
							sendErrorBroadcast();
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Only a result for the file currently being saved counts, so late results from an earlier
	 * save are ignored. SAVED, CANCELLED and ERROR each report out, clear the save state and then
	 * load any pending file, so a queued switch still happens when the save failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String fileName;
			if ("com.lordatra.nokia3310nadaderingjadul.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// * pass through
				fileName = intent.getStringExtra(
						"com.lordatra.nokia3310nadaderingjadul.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.lordatra.nokia3310nadaderingjadul.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.FILENAME", fileName);
					sendBroadcast(savedIntent);
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.lordatra.nokia3310nadaderingjadul.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// * pass through
				fileName = intent.getStringExtra(
						"com.lordatra.nokia3310nadaderingjadul.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					sendCancelledBroadcast(fileName);
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.lordatra.nokia3310nadaderingjadul.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// * pass through
				fileName = intent.getStringExtra(
						"com.lordatra.nokia3310nadaderingjadul.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					sendErrorBroadcast();
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
		
	}
	
	/**
	 * On LOADED the parcelled map replaces the current one and its name becomes loadedFileName.
	 * The new map needs the status wrapper again, because the old listener was set only on the old
	 * map. CANCELLED and ERROR leave the previous map and loadedFileName as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String fileName;
			if ("com.lordatra.nokia3310nadaderingjadul.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// * pass through
				fileName = intent.getStringExtra(
						"com.lordatra.nokia3310nadaderingjadul.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					loadedFileName = fileName;
					
					cache = (AudioCacheMap) intent.getParcelableExtra("com.lordatra.nokia3310nadaderingjadul.extra.AUDIO_CACHE");
					
					if (fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
					
					cache.setListener(new CacheListener() {

						@Override
						public final void onStatusChanged(String includedLink,
								CacheStatus status) {
							sendStatusBroadcast(includedLink, status);
							if (listener != null) {
								listener.onStatusChanged(includedLink, status);
							}
						}
					});
					
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.lordatra.nokia3310nadaderingjadul.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.lordatra.nokia3310nadaderingjadul.extra.FILENAME", fileName);
					sendBroadcast(loadedIntent);

					loading = false;
					loadingFileName = "";
				}
			} else if ("com.lordatra.nokia3310nadaderingjadul.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				fileName = intent.getStringExtra(
						"com.lordatra.nokia3310nadaderingjadul.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					// * pass through
					sendCancelledBroadcast(fileName);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.lordatra.nokia3310nadaderingjadul.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				fileName = intent.getStringExtra(
						"com.lordatra.nokia3310nadaderingjadul.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					// * pass through
					sendErrorBroadcast();
					loading = false;
					loadingFileName = "";
				}
			}
		}
		
	}
}
