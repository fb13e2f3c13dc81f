/*
 * Runnable that opens dialog 2 for one item without any lookup data. It writes straight into the
 * owner's public trackInfo fields.
 */
package com.garnonia.mccaradabrazil;

/**
 * Fallback with the title and description only. It runs the same steps as the loaded path, except
 * that the dialog is prepared first.
 */
final class Audio365223_BasicTrackInfo implements Runnable {
	final Audio365223 owner;
	final AudioItem item;

	Audio365223_BasicTrackInfo(final Audio365223 audio, final AudioItem audioItem) {
		super();
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed first, so it is not left open under dialog 2.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		// Raised only after updateTrackInfoFields, right before dialog 2 is shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
