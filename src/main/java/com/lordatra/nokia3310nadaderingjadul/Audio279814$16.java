package com.lordatra.nokia3310nadaderingjadul;

final class Audio279814$16
  implements TrackLookup.LookupCallback
{
  final Audio279814 owner;
  final AudioItem item;
  
  Audio279814$16(Audio279814 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResult(LookupResult result)
  {
    Audio279814.access$3100(this.owner, this.item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -1 and -3 store the message. -2, 0 and any other code are ignored.
    switch (code)
    {
    case -2: 
    case 0: 
    default: 
      break;
    case -1: 
    case -3: 
      this.owner.lookupError = message;
    }
  }
}
