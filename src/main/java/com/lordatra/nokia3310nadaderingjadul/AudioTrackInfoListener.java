/*
 * Copies fetched track metadata for one AudioItem into the owner's detail fields, then applies
 * them, marks the details loaded, refreshes them and shows dialog 2. Title and file come from the
 * item, and only artist, album and genre come from TrackInfo.
 */
package com.lordatra.nokia3310nadaderingjadul;

final class AudioTrackInfoListener implements TrackInfoCallback {
    final Audio279816 owner;
    final AudioItem item;

    AudioTrackInfoListener(final Audio279816 _owner, final AudioItem _item) {
        super();
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.detailTitle = item.title;
        // A null TrackInfo leaves artist, album and genre blank, the same result
        // AudioTrackInfoEmptyRunnable produces.
        if (ti != null) {
            owner.detailArtist = ti.artist;
            owner.detailAlbum = ti.album;
            owner.detailGenre = ti.genre;
        } else {
            owner.detailArtist = "";
            owner.detailAlbum = "";
            owner.detailGenre = "";
        }
        // The note is blanked whether or not info arrived.
        owner.detailNote = "";
        owner.detailFile = item.path;
        owner.applyTrackDetails();
        owner.detailsLoaded = true;
        owner.refreshDetails();
        owner.showDialog(2);
    }
}
