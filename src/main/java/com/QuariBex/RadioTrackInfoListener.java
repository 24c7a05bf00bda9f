/*
 * Receives the loaded details for one item and shows them in dialog 2 on the player, in place of
 * dialog 3. The title and description come from the item, and artist, album and year come from the
 * result. The pending item is cleared first, and the pending task is cleared only just before the
 * dialog opens.
 */
package com.QuariBex;

final class RadioTrackInfoListener implements InfoCallback {
    final Audio53922 player;
    final AudioItem item;

    RadioTrackInfoListener(Audio53922 audio, AudioItem audioitem) {
        this.player = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        player.removeDialog(3);
        Audio53922.clearPendingItem(player);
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
        // Shoutcast text from an earlier stream lookup is cleared so that it does not appear under
        // this track.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getDescription();
        // A new track's info starts at the top rather than at the previous scroll offset.
        Audio53922.resetTrackInfoScroll(player);
        player.showingTrackInfo = true;
        Audio53922.clearPendingTask(player);
        player.showDialog(2);
    }
}
