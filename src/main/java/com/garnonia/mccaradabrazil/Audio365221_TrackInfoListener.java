/*
 * Lookup callback bound to one owner and item. It rewrites all six trackInfo fields on the owner,
 * so the dialog never mixes values from two items.
 */
package com.garnonia.mccaradabrazil;

/**
 * Fills the track info dialog with the looked-up track info and shows it.
 */
final class Audio365221_TrackInfoListener implements DialogCallback {
	final Audio365221 owner;
	final AudioItem item;
	Audio365221_TrackInfoListener(Audio365221 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty rather than keeping earlier values.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is never taken from the TrackInfo result and is always emptied here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields must be assigned before this call and before showDialog.
		owner.updateTrackInfoFields();
		// The flag is set before the dialog is prepared, and preparation comes after
		// updateTrackInfoFields, the reverse of the basic path.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
