/*
 * A Runnable that clears old track info, fills the fields from the item alone, pushes them to the
 * views and opens dialog 2 in place of dialog 3. The analytics label records that this fallback
 * was taken.
 */
package net.mivorio.dev24266.app204666;

/**
 * Used when metadata cannot be read: the dialog still opens, showing only the item's title and
 * description.
 */
final class Audio23289_TrackInfoFailureRunnable implements Runnable
{
   Audio23289_TrackInfoFailureRunnable( Audio23289 activity, AudioItem item )
   {
      this.activity = activity;
      this.item = item;
   }

   public final void run()
   {
      // Dialog 3 is removed first, so it is never left open next to dialog 2.
      activity.removeDialog( 3 );
      Audio23289.clearTrackInfo( activity );
      // Unlike the metadata path, state is reset here before the fields are filled rather than
      // after.
      Audio23289.resetTrackInfoState( activity );
      activity.trackInfoTitle = item.getTitle();
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.getDescription();

      // The fields must all be set before this call, because it copies them into the views.
      Audio23289.updateTrackInfoFields( activity );

      // Create and show the dialog
      activity.showingTrackInfo = true;
      activity.showDialog( 2 );
      Analytics.logEvent( "Audio", "Show Track Info", "Error (AssetFileDescriptor)" );
   }

   private Audio23289 activity;
   private AudioItem item;
}
