package com.garnonia.mccaradabrazil;

final class Audio365212_StreamInfoListener implements HtmlFetchTask.DownloadListener2
{
	final Audio365212 audio;
	
	final AudioItem item;
	
	Audio365212_StreamInfoListener(Audio365212 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final ShoutcastInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(final String lastHtml, final int maxPlugins) {
		// Only these codes keep the received HTML.
		if (maxPlugins != -3 && maxPlugins != -1) {
			return;
		}
		// Other codes return early, so lastHtml still holds the HTML from the most recent -3 or -1
		// failure.
		audio.lastHtml = lastHtml;
	}
}
