/*
 * Lookup callback for val$item. It resets this$0 with clearTrackInfo, writes the title and
 * description from the item and the artist, album and year from the result, or blanks them when it
 * is null, then updates the fields and opens dialog 2.
 */
package com.garnonia.mccaradabrazil;

final class Audio365225_TrackInfoListener
implements DialogCallback {
    final Audio365225 this$0;
    final AudioItem val$item;

    Audio365225_TrackInfoListener(Audio365225 audio365225, AudioItem audioItem) {
        this.this$0 = audio365225;
        this.val$item = audioItem;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio365225.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast text is emptied whatever the result holds.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio365225.updateTrackInfoFields(this.this$0);
        // The flag is raised before prepareTrackInfoDialog, which comes after the fields are
        // updated.
        this.this$0.showingTrackInfo = true;
        Audio365225.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
