package com.lordatra.nokia3310nadaderingjadul;

import android.widget.Toast;

final class Audio279814$19
  implements Runnable
{
  final Audio279814 owner;
  
  Audio279814$19(Audio279814 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    // Closes dialog 3 and shows a long toast (duration 1) in place of the info dialog.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
