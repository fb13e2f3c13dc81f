/*
 * Listener of an HtmlFetchTask for one item: a ShoutcastInfo result is handed to
 * this$0.showTrackInfo together with val$item, and errors are only recorded, never shown.
 */
package com.garnonia.mccaradabrazil;

final class Audio365222_StreamInfoListener
  implements HtmlFetchTask.DownloadListener2
{
  final Audio365222 this$0;
  final AudioItem val$item;

  Audio365222_StreamInfoListener(Audio365222 paramNeoFm, AudioItem paramAudioItem)
  {
    this.this$0 = paramNeoFm;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    // val$item travels with the result, so the owner receives the item the fetch was made for.
    this.this$0.showTrackInfo(this.val$item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the failing text in lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
