/*
 * Fetch listener for one item: a ShoutcastInfo result goes to activity.showTrackInfo with that
 * item, and on failure only lastTrackInfoHtml may change.
 */
package com.garnonia.mccaradabrazil;

// receives track info when a stream status fetch completes
final class Audio365224_StreamInfoListener implements HtmlFetchTask.DownloadListener2 {
  final Audio365224 activity;
  final AudioItem item;

  Audio365224_StreamInfoListener(Audio365224 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo result) {
    // No null check is made here, and the result is passed on as received.
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 keep the fetched HTML on the activity. Every other code leaves it
    // unchanged.
    if (code == -3 ||
        code == -1)
      activity.lastTrackInfoHtml = html;
  }
}
