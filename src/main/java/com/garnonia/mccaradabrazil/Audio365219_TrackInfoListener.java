package com.garnonia.mccaradabrazil;

/**
 * Fills the track info fields for item from the lookup result, then replaces dialog 3 with dialog
 * 2.
 */
final class Audio365219_TrackInfoListener
    implements DialogCallback
{

    final Audio365219 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio365219.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // Without a result, artist, album and year are set to empty so no earlier track's values
        // remain.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio365219.updateTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        Audio365219.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

    Audio365219_TrackInfoListener(Audio365219 audio365219_1, AudioItem audioitem)
    {
        outer = audio365219_1;
        item = audioitem;
    }
}
