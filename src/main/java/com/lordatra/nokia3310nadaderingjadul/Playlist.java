package com.lordatra.nokia3310nadaderingjadul;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of tracks. PlaylistFile reads and writes one as JSON in the app's private files;
 * PlaylistExpander builds a new one with tracks added from string arrays.
 */
public class Playlist
{
	final String id;
	final String title;
	String creator;
	String info;
	String annotation;
	String image;
	final List<AudioItem> tracks = new ArrayList<AudioItem>();

	Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	/**
	 * Loads a playlist from a file, or saves one to it. A CANCELLED state set from another thread
	 * is never overwritten.
	 */
	static class PlaylistFile
	{
		enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		volatile State state = State.PENDING;
		/** When the file was saved, in milliseconds since the epoch; set by load and save. */
		long timestamp;
		private Playlist playlist;

		PlaylistFile()
		{
		}

		PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isPending() { return state == State.PENDING; }
		boolean isRunning() { return state == State.RUNNING; }
		boolean isCancelled() { return state == State.CANCELLED; }
		boolean hasFailed() { return state == State.FAILED; }

		private void moveTo(State next)
		{
			if (state != State.CANCELLED)
				state = next;
		}

		/**
		 * Throws FileNotFoundException for a missing file and IOException for a read error. A file
		 * that is not a playlist leaves the state FAILED.
		 */
		void load(Context context, String fileName) throws IOException
		{
			moveTo(State.RUNNING);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName))
			{
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1 && !isCancelled())
					bytes.write(buffer, 0, n);
			}
			catch (IOException e)
			{
				moveTo(State.FAILED);
				throw e;
			}
			try
			{
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				timestamp = json.getLong("timestamp");
				Playlist p = new Playlist(json.getString("id"), json.getString("title"));
				p.creator = json.optString("creator", null);
				p.info = json.optString("info", null);
				p.annotation = json.optString("annotation", null);
				p.image = json.optString("image", null);
				JSONArray items = json.getJSONArray("tracks");
				for (int i = 0; i < items.length(); i++)
				{
					JSONObject item = items.getJSONObject(i);
					p.tracks.add(new AudioItem(item.optString("path", null), item.optString("title", null),
							item.optString("description", null), item.optString("trackType", null)));
				}
				playlist = p;
				moveTo(State.FINISHED);
			}
			catch (JSONException e)
			{
				moveTo(State.FAILED);
			}
		}

		Playlist toPlaylist(Context context)
		{
			return playlist;
		}

		void save(Context context, String fileName) throws IOException
		{
			moveTo(State.RUNNING);
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
			{
				JSONArray items = new JSONArray();
				for (AudioItem track : playlist.tracks)
				{
					items.put(new JSONObject().put("path", track.path).put("title", track.title)
							.put("description", track.description).put("trackType", track.trackType));
				}
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("title", playlist.title).put("creator", playlist.creator).put("info", playlist.info)
						.put("annotation", playlist.annotation).put("image", playlist.image).put("tracks", items);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				moveTo(State.FINISHED);
			}
			catch (IOException | JSONException e)
			{
				moveTo(State.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}

	/**
	 * Builds a new playlist with the id, title and metadata it is given and one track per file.
	 */
	static class PlaylistExpander
	{
		private final String id;
		private final String title;
		String creator;
		String info;
		String annotation;
		String image;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

		PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		void cancel() { state = PlaylistFile.State.CANCELLED; }
		boolean isCancelled() { return state == PlaylistFile.State.CANCELLED; }
		boolean isPending() { return state == PlaylistFile.State.PENDING; }
		boolean isRunning() { return state == PlaylistFile.State.RUNNING; }

		/** Adds one track per file, stopping once cancelled. */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if (!isCancelled())
				state = PlaylistFile.State.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++)
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			if (!isCancelled())
				state = PlaylistFile.State.FINISHED;
			return this;
		}

		Playlist build()
		{
			Playlist playlist = new Playlist(id, title);
			playlist.creator = creator;
			playlist.info = info;
			playlist.annotation = annotation;
			playlist.image = image;
			playlist.tracks.addAll(tracks);
			return playlist;
		}
	}
}
