package com.garnonia.mccaradabrazil;

/** Listener that receives the downloaded SHOUTcast metadata of a track */
final class Audio365211_StreamInfoListener implements
		HtmlFetchTask.DownloadListener2
{
	Audio365211_StreamInfoListener(Audio365211 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int httpStatusCode) {
		// Only codes -3 and -1 keep the message as the last bad HTML. Other errors are dropped
		// without notice.
		switch (httpStatusCode) {
			case -3:
			case -1: {
				this.activity.lastBadHtml = message;
			}
		}
	}

	final Audio365211 activity;
	final AudioItem item;
}
