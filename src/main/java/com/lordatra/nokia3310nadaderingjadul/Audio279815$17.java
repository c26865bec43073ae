package com.lordatra.nokia3310nadaderingjadul;

final class Audio279815$17
  implements TrackInfoCallback
{
  final Audio279815 owner;
  final AudioItem item;
  
  Audio279815$17(Audio279815 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(3);
    Audio279815.access$5100(this.owner);
    this.owner.infoTitle = this.item.title;
    // A null info still shows dialog 2, with artist, album and genre emptied rather than left over
    // from an earlier track.
    if (info != null)
    {
      this.owner.infoArtist = info.artist;
      this.owner.infoAlbum = info.album;
      this.owner.infoGenre = info.genre;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    this.owner.infoExtra = "";
    this.owner.infoPath = this.item.path;
    Audio279815.access$4900(this.owner);
    // All info fields are set before showDialog(2), so the dialog reads this track's values.
    this.owner.showingTrackInfo = true;
    Audio279815.access$5300(this.owner);
    this.owner.showDialog(2);
  }
}
