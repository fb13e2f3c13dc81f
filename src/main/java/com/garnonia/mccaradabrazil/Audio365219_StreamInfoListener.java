package com.garnonia.mccaradabrazil;

/**
 * Listener bound to one item that hands its Shoutcast info to the outer instance.
 */
final class Audio365219_StreamInfoListener
    implements HtmlFetchTask.DownloadListener2
{

    final Audio365219 outer;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the html; other errors are ignored.
        if(code == -3 || code == -1)
            outer.lastBadHtml = html;
    }

    Audio365219_StreamInfoListener(Audio365219 audio365219_1, AudioItem audioitem)
    {
        outer = audio365219_1;
        item = audioitem;
    }
}
