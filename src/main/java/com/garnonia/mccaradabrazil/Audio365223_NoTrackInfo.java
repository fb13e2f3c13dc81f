/*
 * Failure runnable that closes dialog 3 on the owner, then shows a long unable_to_get_track_info
 * toast with the owner as the Context.
 */
package com.garnonia.mccaradabrazil;

import android.widget.Toast;

final class Audio365223_NoTrackInfo implements Runnable {
	final Audio365223 owner;

	Audio365223_NoTrackInfo(final Audio365223 audiohubplayer) {
		super();
		owner = audiohubplayer;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
