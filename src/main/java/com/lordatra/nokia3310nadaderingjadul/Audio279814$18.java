package com.lordatra.nokia3310nadaderingjadul;

final class Audio279814$18
  implements Runnable
{
  final Audio279814 owner;
  final AudioItem item;
  
  Audio279814$18(Audio279814 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio279814.access$5100(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoExtra = "";
    this.owner.infoPath = this.item.path;
    Audio279814.access$4900(this.owner);
    this.owner.showingTrackInfo = true;
    Audio279814.access$5300(this.owner);
    this.owner.showDialog(2);
  }
}
