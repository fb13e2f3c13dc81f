/*
 * Runnable that holds only the owner, since the failure message needs no item data.
 */
package com.garnonia.mccaradabrazil;

import android.widget.Toast;

/**
 * Failure path of the track info lookup: it closes dialog 3 and shows a long toast.
 */
final class Audio365221_NoTrackInfo implements Runnable {
	final Audio365221 owner;

	Audio365221_NoTrackInfo(Audio365221 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The owner serves as the Toast's Context, so Audio365221 must be one.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
