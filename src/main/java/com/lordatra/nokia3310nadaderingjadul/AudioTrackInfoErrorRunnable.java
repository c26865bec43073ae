/*
 * Handles a failed track-info request by closing dialog 3 and showing a long toast; it leaves the
 * detail fields untouched and does not call finishTrackInfoRequest.
 */
package com.lordatra.nokia3310nadaderingjadul;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audio279816 owner;

    AudioTrackInfoErrorRunnable(final Audio279816 _owner) {
        super();
        owner = _owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
