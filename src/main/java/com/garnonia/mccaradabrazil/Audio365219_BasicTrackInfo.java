package com.garnonia.mccaradabrazil;

/**
 * Shows dialog 2 with only the item's title and description; the other track info fields are
 * emptied.
 */
final class Audio365219_BasicTrackInfo
    implements Runnable
{

    final Audio365219 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio365219.clearTrackInfo(outer);
        Audio365219.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio365219.updateTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio365219_BasicTrackInfo(Audio365219 audio365219_1, AudioItem audioitem)
    {
        outer = audio365219_1;
        item = audioitem;
    }
}
