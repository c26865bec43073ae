/*
 * Ends a track-info request that has no metadata: it closes dialog 3, fills the owner's detail
 * fields from the item alone with blank artist, album, genre and note, applies and refreshes them,
 * then shows dialog 2.
 */
package com.lordatra.nokia3310nadaderingjadul;

/**
 * This does the same as AudioTrackInfoListener given no info.
 */
final class AudioTrackInfoEmptyRunnable implements Runnable {
    final Audio279816 owner;
    final AudioItem item;

    AudioTrackInfoEmptyRunnable(final Audio279816 _owner, final AudioItem _item) {
        super();
        owner = _owner;
        item = _item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.detailTitle = item.title;
        owner.detailArtist = "";
        owner.detailAlbum = "";
        owner.detailGenre = "";
        owner.detailNote = "";
        owner.detailFile = item.path;
        owner.applyTrackDetails();
        // Set after applyTrackDetails and before refreshDetails, the same order
        // AudioTrackInfoListener uses.
        owner.detailsLoaded = true;
        owner.refreshDetails();
        owner.showDialog(2);
    }
}
