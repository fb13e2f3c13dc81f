package com.garnonia.mccaradabrazil;

final class Audio365212_BasicTrackInfo implements Runnable
{
	final Audio365212 audio;
	
	final AudioItem item;
	
	Audio365212_BasicTrackInfo(Audio365212 audio, AudioItem item) {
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
		audio.fourth = true;
		audio.showDialog(2);
	}
}
