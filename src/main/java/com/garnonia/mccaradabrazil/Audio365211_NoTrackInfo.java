package com.garnonia.mccaradabrazil;

import android.widget.Toast;

/** Task that handles the situation when no track info can be found */
final class Audio365211_NoTrackInfo implements Runnable
{
	Audio365211_NoTrackInfo(Audio365211 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, so it does not stay open behind the toast.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio365211 activity;
}
