/*
 * Fetch callback for stream info: a parsed ShoutcastInfo goes with the stored item to
 * owner.showTrackInfo, while errors only record HTML.
 */
package com.garnonia.mccaradabrazil;

final class Audio365220_StreamInfoListener implements HtmlFetchTask.DownloadListener2 {

    final Audio365220 owner;
    final AudioItem item;

    Audio365220_StreamInfoListener(Audio365220 ccainfo, AudioItem audioItem) {
       owner = ccainfo;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(this.item, shoutcastinfo);
    }

    /**
     * Only codes -3 and -1 keep the HTML in owner.lastBadHtml; every other code is ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        // For any other code, owner.lastBadHtml keeps its earlier value.
        default:
            return;

        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
    }
}
