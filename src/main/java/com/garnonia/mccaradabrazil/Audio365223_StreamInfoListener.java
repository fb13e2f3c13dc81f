/*
 * Fetch listener for one item: results go to owner.showTrackInfo paired with the item, and for
 * some statuses the error HTML is stored in owner.lastBadHtml.
 */
package com.garnonia.mccaradabrazil;

final class Audio365223_StreamInfoListener implements HtmlFetchTask.DownloadListener2 {
	final Audio365223 owner;
	final AudioItem item;

	Audio365223_StreamInfoListener(final Audio365223 audioPlayer, final AudioItem audioitem) {
		this.owner = audioPlayer;
		this.item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		// The result is passed on unchanged, with no check here.
		owner.showTrackInfo(item, result);
	}

	/**
	 * The HTML is kept only for statuses -3 and -1. Other statuses are ignored.
	 */
	@Override
	public final void onError(String html, final int status) {
		switch (status) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
