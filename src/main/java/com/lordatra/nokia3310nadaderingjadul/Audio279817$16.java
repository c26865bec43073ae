package com.lordatra.nokia3310nadaderingjadul;

/**
 * Passes a lookup result for one item back to Audio279817.
 */
final class Audio279817$16 implements TrackLookup.LookupCallback
{
	final Audio279817 audio;
	final AudioItem item;

	Audio279817$16(Audio279817 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LookupResult result)
	{
		Audio279817.access$3100(audio, item, result);
	}

	@Override
	public final void onError(String message, int status)
	{
		switch (status)
		{
			// error statuses keep their message
			case -3:
			case -1:
				// Other statuses leave errorMessage unchanged, so the last error message stays.
				audio.errorMessage = message;
			default:
				break;
		}
	}
}
