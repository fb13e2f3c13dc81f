/*
 * Routes a stream status fetch for one item: a result goes to the owner's showTrackInfo, and
 * errors are never shown from here.
 */
package com.garnonia.mccaradabrazil;

/**
 * Callback of a track info lookup.
 */
final class Audio365221_StreamInfoListener implements HtmlFetchTask.DownloadListener2 {
	final Audio365221 owner;
	final AudioItem item;
	Audio365221_StreamInfoListener(Audio365221 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorHTML, int errorCode) {
		// -3 falls through to -1, so both record the HTML, and other codes change nothing.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = errorHTML;
		}
	}

}
