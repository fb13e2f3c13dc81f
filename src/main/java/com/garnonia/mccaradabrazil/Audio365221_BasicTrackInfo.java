/*
 * Runnable that shows dialog 2 for an item when no looked-up info is used, writing the owner's
 * shared trackInfo fields directly.
 */
package com.garnonia.mccaradabrazil;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio365221_BasicTrackInfo implements Runnable {
	final Audio365221 owner;
	final AudioItem item;
	Audio365221_BasicTrackInfo(Audio365221 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run() {

		// Same steps as the lookup callback, with no lookup result. Only the item's own title and
		// description are filled.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// The lookup callback prepares the dialog after updateTrackInfoFields, but this path
		// prepares it before any field is written.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}

}
