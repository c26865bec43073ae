package com.lordatra.nokia3310nadaderingjadul;

final class Audio279815$18
  implements Runnable
{
  final Audio279815 owner;
  final AudioItem item;
  
  Audio279815$18(Audio279815 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio279815.access$5100(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoExtra = "";
    this.owner.infoPath = this.item.path;
    Audio279815.access$4900(this.owner);
    this.owner.showingTrackInfo = true;
    Audio279815.access$5300(this.owner);
    this.owner.showDialog(2);
  }
}
