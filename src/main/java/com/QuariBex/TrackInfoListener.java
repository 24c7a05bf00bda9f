/*
 * Fills the Audio53921 player's track-info fields from a loaded result and shows dialog 2. Dialog
 * 3 is removed and the pending item cleared first. The title and description always come from the
 * item, artist, album and year from the result, and the stream text is emptied. The pending task
 * is cleared just before the dialog opens.
 */
package com.QuariBex;

final class TrackInfoListener implements InfoCallback {
    final Audio53921 player;
    final AudioItem item;

    TrackInfoListener(Audio53921 audio, AudioItem audioitem) {
        this.player = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        player.removeDialog(3);
        Audio53921.clearPendingItem(player);
        player.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackinfo != null) {
            player.trackInfoArtist = trackinfo.getArtist();
            player.trackInfoAlbum = trackinfo.getAlbum();
            player.trackInfoYear = trackinfo.getYear();
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getDescription();
        Audio53921.resetTrackInfoScroll(player);
        // Set before showDialog, so the flag is already true when dialog 2 opens.
        player.showingTrackInfo = true;
        Audio53921.clearPendingTask(player);
        player.showDialog(2);
    }
}
