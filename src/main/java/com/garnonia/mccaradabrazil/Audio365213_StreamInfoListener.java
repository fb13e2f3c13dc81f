package com.garnonia.mccaradabrazil;

final class Audio365213_StreamInfoListener implements HtmlFetchTask.DownloadListener2
{
	final Audio365213 audio;
	
	final AudioItem item;
	
	Audio365213_StreamInfoListener(Audio365213 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final ShoutcastInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(final String lastBadHtml, final int maxPlugins) {
		// Only these codes keep the received HTML.
		if (maxPlugins != -3 && maxPlugins != -1) {
			return;
		}
		// Other codes return early, so lastBadHtml still holds the HTML from the most recent -3 or
		// -1 failure.
		audio.lastBadHtml = lastBadHtml;
	}
}
