/*
 * Shows track info built only from the item itself. It removes dialog 3 and clears the pending
 * item and task. It copies the title and description, and blanks the artist, album, year and
 * shoutcast text. It then resets the scroll position, sets showingTrackInfo and opens dialog 2.
 */
package com.QuariBex;

final class RadioShowTrackInfoTask implements Runnable {
    final Audio53922 player;
    final AudioItem item;

    RadioShowTrackInfoTask(Audio53922 audio, AudioItem audioitem) {
        this.player = audio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audio53922.clearPendingItem(player);
        Audio53922.clearPendingTask(player);
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getDescription();
        Audio53922.resetTrackInfoScroll(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
