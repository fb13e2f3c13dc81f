/*
 * Receives a track lookup result for one AudioItem and turns it into the owner's track info
 * dialog. It closes dialog 3, rewrites every trackInfo field on the owner from the result and the
 * item, then calls Audio365220's static update and layout helpers before showing dialog 2.
 */
package com.garnonia.mccaradabrazil;

final class Audio365220_TrackInfoListener implements DialogCallback {

    final Audio365220 owner;
    /**
     * Source of the title and description, which are used whether or not the lookup returned
     * anything.
     */
    final AudioItem item;

    Audio365220_TrackInfoListener(Audio365220 ccainfo, AudioItem audioItem)
    {
    	owner = ccainfo;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, and the fields are reset first.
        owner.removeDialog(3);
        Audio365220.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked, so values from an earlier item
        // are not shown.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is never filled on this path, only emptied.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio365220.updateTrackInfoViews(owner);
        // Set before the layout refresh that follows, which is called with the flag already true.
        owner.showingTrackInfo = true;
        Audio365220.refreshTrackInfoLayout(owner);
        owner.showDialog(2);
    }
}
