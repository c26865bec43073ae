package com.lordatra.nokia3310nadaderingjadul;

import android.widget.Toast;

final class Audio279817$19 implements Runnable
{
	final Audio279817 audio;

	Audio279817$19(Audio279817 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 only. No track fields or infoLoaded are set here.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
