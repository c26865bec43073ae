package com.lordatra.nokia3310nadaderingjadul;

final class Audio279817$18 implements Runnable
{
	final Audio279817 audio;
	final AudioItem item;

	Audio279817$18(Audio279817 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fills the same fields as a null tag would: everything except the title and path is
		// empty.
		audio.removeDialog(3);
		Audio279817.access$5100(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackPath = item.path;
		Audio279817.access$4900(audio);
		audio.infoLoaded = true;
		Audio279817.access$5300(audio);
		audio.showDialog(2);
	}
}
