package com.QuariBex;

final class AltLocalTrackInfoRunnable
    implements Runnable
{
    AltLocalTrackInfoRunnable(Audio53917 audio53917, AudioItem audioitem)
    {
        audio = audio53917;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio53917.resetTrackInfo(audio);
        Audio53917.showTrackInfoPanel(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoGenre = item.getGenre();
        Audio53917.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio53917 audio;
    final AudioItem item;
}
