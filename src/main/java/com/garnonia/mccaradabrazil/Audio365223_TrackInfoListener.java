/*
 * Lookup callback for one item. It closes dialog 3 and resets the owner with clearTrackInfo,
 * copies the result or blanks, then updates the fields, marks the dialog as showing, prepares it
 * and opens dialog 2.
 */
package com.garnonia.mccaradabrazil;

final class Audio365223_TrackInfoListener implements DialogCallback {
	final Audio365223 owner;
	final AudioItem item;

	Audio365223_TrackInfoListener(final Audio365223 audio, final AudioItem audioItem) {
		super();
		owner = audio;
		item = audioItem;
	}

	/**
	 * When trackInfo is null, artist, album and year are blanked. Every field is set before
	 * showDialog(2) is called, so no values are left over from a previous item.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// The title always comes from the item, never from the lookup.
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always emptied here, whatever the lookup returned.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
