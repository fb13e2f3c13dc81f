package com.garnonia.mccaradabrazil;

import android.widget.Toast;

final class Audio365212_NoTrackInfo implements Runnable
{
	final Audio365212 audio;
	
	Audio365212_NoTrackInfo(Audio365212 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dismisses dialog 3 first; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
