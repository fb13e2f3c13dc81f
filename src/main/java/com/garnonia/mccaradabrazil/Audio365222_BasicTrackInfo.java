/*
 * Runnable that shows dialog 2 for val$item without lookup data, calling Audio365222's static
 * helpers with this$0 as the target.
 */
package com.garnonia.mccaradabrazil;

final class Audio365222_BasicTrackInfo
  implements Runnable
{
  final Audio365222 this$0;
  final AudioItem val$item;

  Audio365222_BasicTrackInfo(Audio365222 paramNeoFm, AudioItem paramAudioItem)
  {
    this.this$0 = paramNeoFm;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Title and description come from the item. Every other track field is cleared before dialog 2
    // is shown.
    this.this$0.removeDialog(3);
    Audio365222.clearTrackInfo(this.this$0);
    // The dialog is prepared before the fields are written, the opposite order to
    // Audio365222_TrackInfoListener.
    Audio365222.prepareTrackInfoDialog(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio365222.updateTrackInfoFields(this.this$0);
    // The flag is set last before showDialog, after every field holds the current item's values.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
