/*
 * Runnable that opens dialog 2 for val$item with no lookup data. It calls Audio365225's static
 * helpers on this$0 and writes its public trackInfo fields directly.
 */
package com.garnonia.mccaradabrazil;

final class Audio365225_BasicTrackInfo
implements Runnable {
    final Audio365225 this$0;
    final AudioItem val$item;

    Audio365225_BasicTrackInfo(Audio365225 audio365225, AudioItem audioItem) {
        this.this$0 = audio365225;
        this.val$item = audioItem;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        // Same steps as the callback with no info: the fields are cleared except title and
        // description, then dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio365225.clearTrackInfo(this.this$0);
        // Preparation runs before the fields are written, whereas Audio365225_TrackInfoListener
        // prepares after updateTrackInfoFields.
        Audio365225.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Pushes the values just written, and showingTrackInfo is raised only afterwards.
        Audio365225.updateTrackInfoFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
