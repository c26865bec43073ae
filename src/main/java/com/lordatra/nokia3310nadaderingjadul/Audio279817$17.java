package com.lordatra.nokia3310nadaderingjadul;

final class Audio279817$17 implements TrackInfoCallback
{
	final Audio279817 audio;
	final AudioItem item;

	Audio279817$17(Audio279817 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tag)
	{
		audio.removeDialog(3);
		Audio279817.access$5100(audio);
		// The title always comes from the item, not the tag. A null tag gives empty strings
		// instead of nulls.
		audio.trackTitle = item.title;

		if (tag != null)
		{
			audio.trackArtist = tag.artist;
			audio.trackAlbum = tag.album;
			audio.trackGenre = tag.genre;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}

		audio.trackComment = "";
		audio.trackPath = item.path;
		Audio279817.access$4900(audio);
		// Set only after every track field is filled and just before dialog 2 is shown.
		audio.infoLoaded = true;
		Audio279817.access$5300(audio);
		audio.showDialog(2);
	}
}
