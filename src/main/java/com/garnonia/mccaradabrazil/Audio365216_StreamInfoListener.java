package com.garnonia.mccaradabrazil;

/**
 * Receives the Shoutcast info fetch result for a single item.
 */
final class Audio365216_StreamInfoListener implements HtmlFetchTask.DownloadListener2 {
    final Audio365216 activity;
    final AudioItem item;

    Audio365216_StreamInfoListener(final Audio365216 audioActivity, final AudioItem audioItem) {
        activity = audioActivity;
        item = audioItem;
    }

    @Override
    public void onResult(final ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public void onError(final String document, final int code) {
        // Only codes -3 and -1 keep the returned document in activity.lastHtml. All other codes
        // are ignored.
        switch (code) {
        case -3:
        case -1:
            activity.lastHtml = document;
            break;

        default:
            break;
        }
    }
}
