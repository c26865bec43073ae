/*
 * Works in two phases per intent. onStartCommand runs as each intent arrives and adds a CANCEL's
 * FROM_URI to the cancelled set. onHandleIntent then takes intents in order on the worker thread,
 * where the copy loop checks that set before each read. A download that gets going sends
 * DOWNLOADING, then one of DOWNLOADED, CANCELLED or ERROR, each carrying FROM_URI.
 */
package com.lordatra.nokia3310nadaderingjadul;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time on the worker thread, and reports each step
 * by broadcast. CANCEL is acted on in onStartCommand, on the main thread, so it reaches the
 * download already running; once handled in turn it is forgotten.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.lordatra.nokia3310nadaderingjadul.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.lordatra.nokia3310nadaderingjadul.FileDownloader.broadcast.";
	private static final String EXTRA = "com.lordatra.nokia3310nadaderingjadul.extra.";

	/** Links whose download is to stop. */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			// A CANCEL without FROM_URI adds nothing, but it is still queued below.
			if (fromUri != null) {
				cancelled.add(fromUri);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// A download of this link queued before the CANCEL also stops at its first check and
			// reports CANCELLED; removing the link here lets later requests for it run.
			cancelled.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		File file = new File(toPath);
		// Without OVERWRITE, an existing file is reported as DOWNLOADED with no network access,
		// and AUTOPLAY is passed through as for a fresh download.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			sendDone(intent, fromUri, toPath);
			return;
		}
		sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra(EXTRA + "TO_PATH", toPath));
		try {
			URLConnection connection = new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				connection.getInputStream().close();
				throw new IOException("Unacceptable content type " + type + " from " + fromUri);
			}
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int n;
				// The cancel check comes before each read, so a cancel takes effect within one
				// 8192-byte chunk; stopped records why the loop ended, and the streams close
				// before the file is deleted.
				while (!(stopped = cancelled.contains(fromUri)) && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
			if (stopped) {
				file.delete();
				sendBroadcast(broadcast("CANCELLED", fromUri));
			} else {
				sendDone(intent, fromUri, toPath);
			}
		} catch (IOException e) {
			// Deletes whatever is at TO_PATH, partial or not, before reporting ERROR with the
			// exception text.
			file.delete();
			sendBroadcast(broadcast("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
		}
	}

	private void sendDone(Intent intent, String fromUri, String toPath) {
		// AUTOPLAY is copied from the request so a receiver can act on it without the original
		// intent.
		sendBroadcast(broadcast("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath)
				.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
	}

	private static Intent broadcast(String name, String fromUri) {
		// The action is the common prefix plus the name, e.g. BROADCAST + "ERROR", with the
		// default category and the FROM_URI that every report carries.
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", fromUri);
		return intent;
	}
}
