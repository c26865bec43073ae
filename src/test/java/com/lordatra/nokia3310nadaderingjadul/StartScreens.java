package com.lordatra.nokia3310nadaderingjadul;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The app's start command (see README): starts each of the four screens on Robolectric, the app's
 * Android host here, runs its playlist manager on what it sends, and prints what the screen lists.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreens
{
	@Test
	public void startEachScreen() throws Exception
	{
		for (Class<? extends TrackListActivity> screen : Arrays.asList(Audio279814.class, Audio279815.class,
				Audio279816.class, Audio279817.class))
		{
			TrackListActivity activity = ScreenTest.start(screen);
			System.out.println(activity.getTitle() + " (" + screen.getSimpleName() + "): "
					+ String.join(", ", ScreenTest.listed(activity)));
		}
	}
}
