package com.garnonia.mccaradabrazil;

/**
 * Closes dialog 3 and opens dialog 2, filled with the item's title and description and the loaded
 * tags.
 */
final class Audio365216_TrackInfoListener implements DialogCallback {
    final Audio365216 activity;

    final AudioItem item;

    Audio365216_TrackInfoListener(final Audio365216 audioActivity, final AudioItem audioItem) {
        activity = audioActivity;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);

        activity.clearTrackInfo();

        activity.trackInfoTitle = item.title;

        // A null trackInfo leaves artist, album and year as empty strings, never null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoFields();

        // The flag is set before showDialog(2).
        activity.showingTrackInfo = true;

        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
