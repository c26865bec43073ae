/*
 * Runs the same tests against each of the four playlist manager services. Each parameter row
 * carries the service class and method references for reading the stored status and for getting or
 * setting the current playlist. Tests send action intents under the manager's own prefix and take
 * the broadcasts returned by TestServices.run. They check the last broadcast's action, its STATUS
 * extra when present, and the stored status. Cases cover expand then save then load, every reason
 * a load yields nothing, expand and save without a current playlist, and a cancel sent before a
 * load.
 */
package com.lordatra.nokia3310nadaderingjadul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	static final String EXTRA = "com.lordatra.nokia3310nadaderingjadul.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers()
	{
		// The second manager's status reader has another name, so each row supplies its own
		// reference rather than a shared call.
		return Arrays.asList(new Object[][] {
			{ "Audio279814", Audio279814_PlaylistManager.class,
				(Function<ContextWrapper, PlaylistStatus>) Audio279814_PlaylistManager::getStatus,
				(Supplier<Playlist>) Audio279814_PlaylistManager::getCurrentPlaylist,
				(Consumer<Playlist>) Audio279814_PlaylistManager::setCurrentPlaylist },
			{ "Audio279815", Audio279815_PlaylistManager.class,
				(Function<ContextWrapper, PlaylistStatus>) Audio279815_PlaylistManager::readStatus,
				(Supplier<Playlist>) Audio279815_PlaylistManager::getCurrentPlaylist,
				(Consumer<Playlist>) Audio279815_PlaylistManager::setCurrentPlaylist },
			{ "Audio279816", Audio279816_PlaylistManager.class,
				(Function<ContextWrapper, PlaylistStatus>) Audio279816_PlaylistManager::getStatus,
				(Supplier<Playlist>) Audio279816_PlaylistManager::getCurrentPlaylist,
				(Consumer<Playlist>) Audio279816_PlaylistManager::setCurrentPlaylist },
			{ "Audio279817", Audio279817_PlaylistManager.class,
				(Function<ContextWrapper, PlaylistStatus>) Audio279817_PlaylistManager::getStatus,
				(Supplier<Playlist>) Audio279817_PlaylistManager::getCurrentPlaylist,
				(Consumer<Playlist>) Audio279817_PlaylistManager::setCurrentPlaylist },
		});
	}

	private final String prefix;
	private final Class<? extends Service> manager;
	private final Function<ContextWrapper, PlaylistStatus> status;
	private final Supplier<Playlist> current;
	private final Consumer<Playlist> setCurrent;
	private final Application app = RuntimeEnvironment.getApplication();

	public PlaylistManagerTest(String name, Class<? extends Service> manager, Function<ContextWrapper, PlaylistStatus> status,
			Supplier<Playlist> current, Consumer<Playlist> setCurrent)
	{
		// Actions and broadcasts are matched under this per-manager prefix, while extras use the
		// shared EXTRA prefix.
		this.prefix = "com.lordatra.nokia3310nadaderingjadul." + name + ".PlaylistManager.";
		this.manager = manager;
		this.status = status;
		this.current = current;
		this.setCurrent = setCurrent;
	}

	@Before
	public void noPlaylist()
	{
		// The current playlist is reached through static methods, so it is cleared before each
		// test.
		setCurrent.accept(null);
	}

	private List<Intent> run(Intent... intents)
	{
		return TestServices.run(manager, intents);
	}

	private Intent action(String action, String fileName)
	{
		return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
	}

	private Intent expand(String fileName)
	{
		return action("EXPAND", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
	}

	private void assertBroadcast(List<Intent> sent, String broadcast, PlaylistStatus expected)
	{
		// Only the last broadcast is checked here; tests that expect earlier ones, such as
		// PLAYLIST_EXPANDED before PLAYLIST_SAVED, check them themselves.
		Intent last = sent.get(sent.size() - 1);
		assertEquals(prefix + "broadcast." + broadcast, last.getAction());
		// Some broadcasts carry no STATUS extra, so the extra is compared only when present, while
		// the stored status is always compared.
		if (last.hasExtra(EXTRA + "STATUS"))
			assertEquals(expected.name(), last.getStringExtra(EXTRA + "STATUS"));
		assertEquals(expected, status.apply(app));
	}

	@Test
	public void expandSavesAndLoadReadsTheTracksBack()
	{
		setCurrent.accept(new Playlist("ringtones", "Ringtones"));
		// With SAVE_AFTER_EXPANDING set, exactly two broadcasts must follow: expanded, carrying
		// the playlist's id, then saved.
		List<Intent> sent = run(expand("list.json"));
		assertEquals(2, sent.size());
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
		assertEquals("ringtones", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertBroadcast(sent, "PLAYLIST_SAVED", PlaylistStatus.SAVED);

		setCurrent.accept(null);
		// Clearing the current playlist first proves that the title and tracks below were read
		// from the file, not left in memory.
		assertBroadcast(run(action("LOAD", "list.json")), "PLAYLIST_LOADED", PlaylistStatus.FRESH);
		Playlist loaded = current.get();
		assertEquals("Ringtones", loaded.title);
		List<String> titles = new ArrayList<>();
		for (AudioItem item : loaded.tracks)
			titles.add(item.title);
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.track_titles)), titles);
		// Index 2 checks that paths stay paired with their titles after a round trip.
		assertEquals(app.getResources().getStringArray(R.array.track_files)[2], loaded.tracks.get(2).path);
	}

	@Test
	public void loadReportsWhyNothingWasLoaded() throws Exception
	{
		assertBroadcast(run(action("LOAD", "missing.json")), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
		// An empty file name is an error, not a missing file, so the broadcast is ERROR rather
		// than PLAYLIST_NOT_LOADED.
		assertBroadcast(run(action("LOAD", "")), "ERROR", PlaylistStatus.ERROR_LOADING);

		setCurrent.accept(new Playlist("old", "Old"));
		run(action("SAVE", "old.json"));
		// Sleeping 20 ms after the save makes the file older than the 5 ms MAX_AGE_MILLISECS, so
		// the load reports STALE.
		Thread.sleep(20);
		assertBroadcast(run(action("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L)),
				"PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

		// A file that is not a playlist fails without throwing.
		try (FileOutputStream out = app.openFileOutput("broken.json", 0))
		{
			out.write("not a playlist".getBytes("UTF-8"));
		}
		// Unparseable content yields ERROR_LOADING on a PLAYLIST_NOT_LOADED broadcast and leaves
		// the earlier current playlist, titled Old, in place.
		assertBroadcast(run(action("LOAD", "broken.json")), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
		assertEquals("Old", current.get().title);
	}

	@Test
	public void expandAndSaveNeedACurrentPlaylist()
	{
		assertBroadcast(run(expand("list.json")), "ERROR", PlaylistStatus.ERROR_EXPANDING);
		assertBroadcast(run(action("SAVE", "list.json")), "ERROR", PlaylistStatus.ERROR_SAVING);
	}

	@Test
	public void cancelBeforeLoad()
	{
		// A CANCEL with a null file name, sent before LOAD, must make that load end as
		// CANCELLED_LOADING with no playlist set.
		assertBroadcast(run(action("CANCEL", null), action("LOAD", "missing.json")), "ERROR", PlaylistStatus.CANCELLED_LOADING);
		assertNull(current.get());
	}
}
