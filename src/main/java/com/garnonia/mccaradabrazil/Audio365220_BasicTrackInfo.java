/*
 * Runnable that closes dialog 3, fills the owner's track-info fields with this item's title and
 * description, sets every other field to an empty string, then refreshes the views and layout and
 * opens dialog 2.
 */
package com.garnonia.mccaradabrazil;

final class Audio365220_BasicTrackInfo implements Runnable {

    final Audio365220 owner;
    final AudioItem item;

    Audio365220_BasicTrackInfo(Audio365220 ccainfo, AudioItem audioItem)
    {
    	owner = ccainfo;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio365220.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio365220.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio365220.refreshTrackInfoLayout(owner);
        // Dialog 2 opens only after the fields, views, showingTrackInfo flag and layout have all
        // been updated.
        owner.showDialog(2);
    }
}
