package com.lordatra.nokia3310nadaderingjadul;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app's services on their intents as Android would, under Robolectric. */
final class TestServices
{
	/** Lets the service workers finish their work, then delivers what they broadcast. */
	static void idleLoopers()
	{
		for (int pass = 0; pass < 2; pass++)
			for (Looper looper : ShadowLooper.getAllLoopers())
				shadowOf(looper).idle();
	}

	/** Runs the intents through one new instance of the service and returns what was broadcast. */
	static List<Intent> run(Class<? extends Service> service, Intent... intents)
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearBroadcastIntents();
		ServiceController<? extends Service> controller = Robolectric.buildService(service, intents[0]).create();
		int startId = 0;
		for (Intent intent : intents)
		{
			controller.withIntent(intent).startCommand(0, ++startId);
			idleLoopers();
		}
		return new ArrayList<>(shadowOf(app).getBroadcastIntents());
	}

	/** Runs an intent that the app started on the service it names. */
	@SuppressWarnings("unchecked")
	static void runStarted(Intent intent) throws ClassNotFoundException
	{
		Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
		idleLoopers();
	}

	/** Runs every service that the app started, and those that they start, in turn. */
	static void runAllStarted() throws ClassNotFoundException
	{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			runStarted(intent);
	}

	/** The last broadcast with this action, or null. */
	static Intent sent(String action)
	{
		Intent found = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found = intent;
		return found;
	}

	/** Waits for work done on other threads, delivering what they post to the main thread. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
