package com.garnonia.mccaradabrazil;

/**
 * Fallback path that shows only the item's title and description, with every tag field blank. It
 * uses the same dialog swap as Audio365216_TrackInfoListener.
 */
final class Audio365216_BasicTrackInfo implements Runnable {
    final Audio365216 activity;
    final AudioItem item;

    Audio365216_BasicTrackInfo(final Audio365216 audioActivity, final AudioItem audioItem) {
        activity = audioActivity;
        item = audioItem;
    }

    @Override
    public void run() {
        activity.removeDialog(3);

        activity.clearTrackInfo();

        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoFields();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
