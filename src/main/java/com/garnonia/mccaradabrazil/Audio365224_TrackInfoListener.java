/*
 * Lookup callback for one item. After closing dialog 3 and calling clearTrackInfo, it writes the
 * title and description from the item and the artist, album and year from the result, then updates
 * the fields, sets the flag and opens dialog 2.
 */
package com.garnonia.mccaradabrazil;

// fills the track info dialog from loaded track info
final class Audio365224_TrackInfoListener implements DialogCallback {
  final Audio365224 activity;
  final AudioItem item;

  Audio365224_TrackInfoListener(Audio365224 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackInfoTitle = item.title;
    // With no result, artist, album and year are set empty, so nothing from an earlier track
    // stays.
    if (result != null) {
      activity.trackInfoArtist = result.artist;
      activity.trackInfoAlbum = result.album;
      activity.trackInfoYear = result.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Shoutcast text is never taken from the result and is emptied on both branches.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoFields();
    // Raised before the dialog is prepared.
    activity.showingTrackInfo = true;
    // Here the dialog is prepared after the fields are applied.
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
