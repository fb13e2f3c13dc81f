/*
 * Runnable that opens dialog 2 for one item with no lookup result. It writes straight into the
 * activity's public trackInfo fields, then pushes them with updateTrackInfoFields.
 */
package com.garnonia.mccaradabrazil;

// shows the track info dialog with only the item's title and description
final class Audio365224_BasicTrackInfo implements Runnable {
  final Audio365224 activity;
  final AudioItem item;

  Audio365224_BasicTrackInfo(Audio365224 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // clearTrackInfo runs after dialog 3 is closed and before any field is written.
    activity.clearTrackInfo();
    // Here the dialog is prepared before the fields are set. Only the title and description come
    // from the item.
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoFields();
    // Set only once every field holds this item's values.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
