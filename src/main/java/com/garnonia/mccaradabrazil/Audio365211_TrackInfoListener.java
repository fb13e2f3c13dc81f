package com.garnonia.mccaradabrazil;

/** Listener that shows the loaded track info */
final class Audio365211_TrackInfoListener implements DialogCallback
{
	Audio365211_TrackInfoListener(Audio365211 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		this.activity.removeDialog(3);
		Audio365211.clearTrackInfo(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// A null info still shows the dialog, with artist, album and year left blank. The
		// SHOUTcast field is always cleared.
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio365211.updateTrackInfoFields(this.activity);
		this.activity.showingTrackInfo = true;
		Audio365211.prepareTrackInfoDialog(this.activity);
		this.activity.showDialog(2);
	}

	final Audio365211 activity;
	final AudioItem item;
}
