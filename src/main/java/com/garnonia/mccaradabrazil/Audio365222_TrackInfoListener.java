/*
 * Callback of a track lookup for val$item. It closes dialog 3 and resets this$0 with
 * clearTrackInfo, writes the title, lookup fields and description, pushes them with
 * updateTrackInfoFields, then opens dialog 2.
 */
package com.garnonia.mccaradabrazil;

final class Audio365222_TrackInfoListener
  implements DialogCallback
{
  final Audio365222 this$0;
  final AudioItem val$item;

  Audio365222_TrackInfoListener(Audio365222 paramNeoFm, AudioItem paramAudioItem)
  {
    this.this$0 = paramNeoFm;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio365222.clearTrackInfo(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // With null info, artist, album and year become empty strings, so no values from the previous
    // track remain.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is emptied on both branches and is never read from the TrackInfo.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio365222.updateTrackInfoFields(this.this$0);
    // showingTrackInfo is raised before prepareTrackInfoDialog runs, so preparation runs with the
    // flag already true.
    this.this$0.showingTrackInfo = true;
    Audio365222.prepareTrackInfoDialog(this.this$0);
    // Every field is set before showDialog(2), so the dialog reads current values.
    this.this$0.showDialog(2);
  }
}
