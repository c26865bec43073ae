/*
 * Starts each of the four track list screens under Robolectric and checks what a user sees. On
 * first and later starts, the screen must list the track titles. A tap must play the track or
 * leave an error message, and a long press must show the tag details or a toast. Each row pairs
 * the screen class with a function that reads the field where that screen keeps its lookup error.
 * Playback and tag reads are faked with Robolectric shadows, keyed by a data source built from
 * each track's path.
 */
package com.lordatra.nokia3310nadaderingjadul;

import static com.lordatra.nokia3310nadaderingjadul.TestServices.runAllStarted;
import static com.lordatra.nokia3310nadaderingjadul.TestServices.runStarted;
import static com.lordatra.nokia3310nadaderingjadul.TestServices.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][] {
			{ Audio279814.class, (Function<TrackListActivity, String>) screen -> ((Audio279814) screen).lookupError },
			{ Audio279815.class, (Function<TrackListActivity, String>) screen -> ((Audio279815) screen).lookupError },
			{ Audio279816.class, (Function<TrackListActivity, String>) screen -> ((Audio279816) screen).lastError },
			{ Audio279817.class, (Function<TrackListActivity, String>) screen -> ((Audio279817) screen).errorMessage },
		});
	}

	private final Class<? extends TrackListActivity> screen;
	private final Function<TrackListActivity, String> lookupError;
	private final Application app = RuntimeEnvironment.getApplication();
	private final String[] files = app.getResources().getStringArray(R.array.track_files);
	private final List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.track_titles));

	public ScreenTest(Class<? extends TrackListActivity> screen, Function<TrackListActivity, String> lookupError)
	{
		this.screen = screen;
		this.lookupError = lookupError;
	}

	/** Starts the screen and runs its playlist manager on the intents it sends. */
	static TrackListActivity start(Class<? extends TrackListActivity> screen) throws ClassNotFoundException
	{
		// setup() runs onCreate, which starts a LOAD; runAllStarted is then expected to carry the
		// whole load, expand and save exchange until the list is filled.
		TrackListActivity activity = Robolectric.buildActivity(screen).setup().get();
		runAllStarted();
		return activity;
	}

	static List<String> listed(TrackListActivity activity)
	{
		List<String> listed = new ArrayList<>();
		ListAdapter adapter = activity.list.getAdapter();
		// A null adapter, before any tracks are shown, yields an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			listed.add((String) adapter.getItem(i));
		return listed;
	}

	private DataSource source(int track)
	{
		// Builds the same key the media shadows look up, from the raw path in the track files
		// array.
		return DataSource.toDataSource(app, Uri.parse(files[track]));
	}

	private static String shownDetails()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns an empty string when no dialog is showing, so waitFor can poll with contains and
		// no null check.
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
	}

	private static void longPress(TrackListActivity activity, int position)
	{
		// Calls the listener directly with a null view, since the screen reads only the position.
		activity.list.getOnItemLongClickListener().onItemLongClick(activity.list, null, position, position);
	}

	@Test
	public void firstStartSavesTheTracksAndTheNextStartLoadsThem() throws Exception
	{
		assertEquals(titles, listed(start(screen)));
		// The test expects the saved file to be named after the screen's simple class name plus
		// .playlist.
		assertTrue(app.getFileStreamPath(screen.getSimpleName() + ".playlist").exists());

		TrackListActivity again = Robolectric.buildActivity(screen).setup().get();
		// On a second start the saved file is found, so only LOAD may be started, and no EXPAND
		// follows it.
		Intent load = shadowOf(app).getNextStartedService();
		assertTrue(load.getAction().endsWith(".PlaylistManager.action.LOAD"));
		runStarted(load);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(titles, listed(again));
	}

	@Test
	public void tapPlaysTheTrackOrKeepsTheLookupsMessage() throws Exception
	{
		TrackListActivity activity = start(screen);
		// Only track 0 gets media info, 1000 ms long; track 1 gets none, and the test expects
		// tapping it to set the screen's error field.
		ShadowMediaPlayer.addMediaInfo(source(0), new ShadowMediaPlayer.MediaInfo(1000, 0));
		activity.list.performItemClick(null, 0, 0);
		// Preparation is asynchronous, so idling the main looper delivers the prepared callback
		// that starts the player.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.player.isPlaying());
		assertNull(lookupError.apply(activity));

		activity.list.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(lookupError.apply(activity));
	}

	@Test
	public void longPressShowsTheTagsThenBlanksAndToastsAFailedRead() throws Exception
	{
		TrackListActivity activity = start(screen);
		// Track 0 gets an artist and a genre but no album, track 1 gets no tags, and track 2
		// throws, which readTrackInfo turns into trackInfoError.
		ShadowMediaMetadataRetriever.addMetadata(source(0), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source(0), MediaMetadataRetriever.METADATA_KEY_GENRE, "Ringtone");
		ShadowMediaMetadataRetriever.addException(source(2), new IllegalArgumentException("unreadable"));

		longPress(activity, 0);
		// Tags are read on a background thread and posted back, so the test polls until the dialog
		// shows them.
		waitFor(() -> shownDetails().contains("Tone Maker"));
		assertTrue(shownDetails().contains("Genre: Ringtone"));
		assertTrue(shownDetails().contains(titles.get(0)));

		longPress(activity, 1);
		waitFor(() -> shownDetails().contains(titles.get(1)));
		// Track 1 has no tags, so its dialog must drop track 0's artist yet still show the title
		// and path that details() supplies.
		assertFalse(shownDetails().contains("Tone Maker"));
		assertTrue(shownDetails().contains(files[1]));

		longPress(activity, 2);
		// The failed read on track 2 must end in the unable_to_get_track_info toast.
		waitFor(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
	}
}
