/*
 * Passes a track lookup's outcome for one AudioItem back to its owner: a result goes to
 * onRemoteTrackLoaded with the item, while an error can only update owner.lastError.
 */
package com.lordatra.nokia3310nadaderingjadul;

final class AudioPlaybackListener implements TrackLookup.LookupCallback {
    final Audio279816 owner;
    final AudioItem item;

    AudioPlaybackListener(final Audio279816 _owner, final AudioItem _item) {
        super();
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onResult(final LookupResult result) {
        owner.onRemoteTrackLoaded(item, result);
    }

    @Override
    public final void onError(final String message, final int code) {
        // only codes -3 and -1 carry a message worth keeping
        switch (code) {
        case -3:
        case -1:
            owner.lastError = message;
            break;
        // Any other code is dropped, leaving lastError unchanged.
        default:
            break;
        }
    }
}
