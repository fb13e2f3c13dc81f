/*
 * Fetch listener for val$item: a ShoutcastInfo result is handed to this$0.postTrackInfo with the
 * item, and failures are only recorded, never shown.
 */
package com.garnonia.mccaradabrazil;

final class Audio365225_StreamInfoListener
implements HtmlFetchTask.DownloadListener2 {
    final Audio365225 this$0;
    final AudioItem val$item;

    Audio365225_StreamInfoListener(Audio365225 audio365225, AudioItem audioItem) {
        this.this$0 = audio365225;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        // The result goes on unchecked, paired with the item it was fetched for.
        this.this$0.postTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the html in lastBadHtml. Any other code discards it.
        switch (code) {
        case -3:
        case -1:
            this.this$0.lastBadHtml = html;
            break;
        }
    }
}
