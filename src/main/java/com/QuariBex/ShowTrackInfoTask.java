/*
 * Fills the Audio53921 player's track-info fields from the item alone and shows dialog 2. Dialog 3
 * is removed and the pending item and task are cleared first. The title and description come from
 * the item, and artist, album, year and stream text are emptied so nothing from an earlier track
 * remains.
 */
package com.QuariBex;

final class ShowTrackInfoTask implements Runnable {
    final Audio53921 player;
    final AudioItem item;

    ShowTrackInfoTask(Audio53921 audio, AudioItem audioitem) {
        this.player = audio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audio53921.clearPendingItem(player);
        Audio53921.clearPendingTask(player);
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getDescription();
        Audio53921.resetTrackInfoScroll(player);
        // The flag is set before showDialog, so it is already true when dialog 2 opens.
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
