/*
 * Receives stream status for one item, fills the activity's track-info fields from it and opens
 * dialog 2 in place of dialog 3. The fields are cleared first, then set, then pushed to the views
 * by updateTrackInfoFields before showDialog, so the dialog shows only this item's text. The
 * activity and item are fixed at construction.
 */
package net.mivorio.dev24266.app204666;

/**
 * Builds track info for a stream item from its stream status, with blank artist, album and year.
 */
final class Audio23289_RadioStatusCallback implements StreamInfoCallback
{
   Audio23289_RadioStatusCallback( Audio23289 activity, AudioItem item )
   {
      this.activity = activity;
      this.item = item;
   }

   public final void onStreamInfo( StreamInfo info )
   {
      // Dialog 3 is removed first, so the result replaces it whether or not info arrived.
      activity.removeDialog( 3 );
      Audio23289.clearTrackInfo( activity );

      // Check if stream info is available or not
      if ((info != null) && (info != StreamInfo.empty()))
      {
         // Info counts as available unless it is null or the same instance that StreamInfo.empty()
         // returns; a separate empty object passes this check.
         String javaNewline = System.getProperty( "line.separator" );

         // A non-empty description goes under the title after a blank line, e.g. "Title\n\nDesc"
         // when the separator is "\n".
         if (info.getDescription().length() > 0)
         {
            activity.trackInfoTitle = item.getTitle() + javaNewline +
                               javaNewline + info.getDescription();
         }
         else
         {
            activity.trackInfoTitle = item.getTitle();
         }
         // Any nonzero online status reads as online, e.g. "Status: online\nCurrent Listeners: 12
         // (9 unique)\n...".
         activity.trackInfoShoutcast =
                 (info.getOnlineStatus() != 0 ? "Status: online" : "Status: offline") + javaNewline +
                 "Current Listeners: " + info.getCurrentListeners() +
                   " (" + info.getUniqueListeners() + " unique)" + javaNewline +
                 "Peak Listeners: " + info.getPeakListeners() + javaNewline +
                 "Max Listeners: " + info.getMaxListeners() + javaNewline +
                 "Bitrate: " + info.getBitrate();
      }
      else
      {
         // Without info, the title is just the item's own title and the Shoutcast text is blank.
         activity.trackInfoTitle = item.getTitle();
         activity.trackInfoShoutcast = "";
      }
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";

      // The description always comes from the item, never from the stream.
      activity.trackInfoDescription = item.getDescription();

      Audio23289.updateTrackInfoFields( activity );

      // Create and show the dialog
      activity.showingTrackInfo = true;
      // The state is reset after showingTrackInfo is set and before showDialog is called.
      Audio23289.resetTrackInfoState( activity );
      activity.showDialog( 2 );
      // The event is logged only after the dialog has been requested.
      Analytics.logEvent( "Audio", "Show Track Info", "7.html" );
   }

   private Audio23289 activity;
   private AudioItem item;
}
