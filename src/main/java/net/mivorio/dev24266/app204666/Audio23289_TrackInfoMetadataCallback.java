/*
 * The item is fixed at construction, so a callback that arrives late still describes the item it
 * was created for. Fields are cleared, filled and then pushed to the views before dialog 2 is
 * shown.
 */
package net.mivorio.dev24266.app204666;

/**
 * Fills the activity's track-info fields for one item from its metadata, then shows dialog 2.
 */
final class Audio23289_TrackInfoMetadataCallback implements MetadataCallback
{
   Audio23289_TrackInfoMetadataCallback( Audio23289 activity, AudioItem item )
   {
      this.activity = activity;
      this.item = item;
   }

   public final void onMetadataLoaded( TrackMetadata metadata )
   {
      // Dialog 3 is removed and the old info cleared before the fields are refilled, so nothing
      // from a previous item remains.
      activity.removeDialog( 3 );
      Audio23289.clearTrackInfo( activity );

      activity.trackInfoTitle = item.getTitle();
      // A null metadata still opens the dialog, with blank artist, album and year.
      if (metadata != null)
      {
         // Values are copied exactly as returned, and updateTrackInfoFields receives them
         // unchanged.
         activity.trackInfoArtist = metadata.getArtist();
         activity.trackInfoAlbum = metadata.getAlbum();
         activity.trackInfoYear = metadata.getYear();
      }
      else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      // The Shoutcast field is always blank on this path.
      activity.trackInfoShoutcast = "";

      activity.trackInfoDescription = item.getDescription();

      Audio23289.updateTrackInfoFields( activity );

      // Create and show the dialog
      activity.showingTrackInfo = true;
      // The state is reset after showingTrackInfo is set and just before showDialog, the same
      // order the stream path uses.
      Audio23289.resetTrackInfoState( activity );
      activity.showDialog( 2 );
      // The analytics label distinguishes this metadata path from the stream and error paths.
      Analytics.logEvent( "Audio", "Show Track Info", "MediaMetadata" );
   }

   private Audio23289 activity;
   private AudioItem item;
}
