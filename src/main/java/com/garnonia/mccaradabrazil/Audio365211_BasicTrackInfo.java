package com.garnonia.mccaradabrazil;

/** Task that shows the track info with only its title and description */
final class Audio365211_BasicTrackInfo implements Runnable
{
	Audio365211_BasicTrackInfo(Audio365211 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This matches the path with no track info. Only the title and description are filled
		// before dialog 2 is shown.
		this.activity.removeDialog(3);
		Audio365211.clearTrackInfo(this.activity);
		Audio365211.prepareTrackInfoDialog(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio365211.updateTrackInfoFields(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

	final Audio365211 activity;
	final AudioItem item;
}
