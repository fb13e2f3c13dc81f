package com.garnonia.mccaradabrazil;

final class Audio365213_BasicTrackInfo implements Runnable
{
	final Audio365213 audio;
	
	final AudioItem item;
	
	Audio365213_BasicTrackInfo(Audio365213 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Used when no track info exists: only the title and description come from the item, and
		// the rest stays blank.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
