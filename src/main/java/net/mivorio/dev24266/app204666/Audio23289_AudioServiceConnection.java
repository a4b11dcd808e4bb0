/*
 * Connects an activity to its audio service. On connection it stores the service and marks it
 * bound on the activity, refreshes the seek bar and time display, then reconciles the two
 * playlists before calling finishServiceConnection. The activity's playlist is pushed into the
 * service only when the service has none or an empty one. Otherwise a service playlist that
 * differs replaces the activity's playlist and the list adapter's contents. Both callbacks share
 * state only through the activity's audioService, serviceBound and playlist fields.
 */
package net.mivorio.dev24266.app204666;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, puts the activity and service on one playlist, preferring the service's playlist when
 * it already has one.
 */
final class Audio23289_AudioServiceConnection implements ServiceConnection
{
   Audio23289_AudioServiceConnection( Audio23289 activity )
   {
      this.activity = activity;
   }

   public final void onServiceConnected( ComponentName name, IBinder binder )
   {
      // The binder must be a LocalBinder; any other type throws ClassCastException.
      activity.audioService = (AudioService) ((LocalBinder) binder).getService();
      activity.serviceBound = true;

      activity.updateSeekBar();
      Audio23289.resetTimeDisplay( activity );
      // A service that is already paused when bound shows the paused state at once.
      if (activity.audioService.getState() == PlaybackState.Paused)
      {
         Audio23289.showPausedState( activity );
      }

      // Without an activity playlist, reconciliation is skipped and the service keeps whatever
      // playlist it has.
      if ((activity.playlist != null) && (activity.audioService != null))
      {
         // Check if there is an existing audio service, and check the playlist
         Playlist servicePlaylist = activity.audioService.getPlaylist();
         // A missing or empty service playlist is replaced by the activity's, and its current index
         // becomes the service's playback index.
         if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
         {
            // There is no existing service playlist, so set the activity's
            // playlist in the audio service
            activity.audioService.setPlaylist( activity.playlist );
            activity.audioService.syncPlaylist();
            // The index comes from Audio23289's static current item, not from the playlist object.
            activity.audioService.setPlaybackIndex( Audio23289.getCurrentItemIndex() );
         }
         else
         {
            // There is an existing playlist; compare against activity
            if (activity.playlist.differs( servicePlaylist ))
            {
               // Playlists do not match; set activity playlist and refresh
               activity.playlist = servicePlaylist;
               activity.audioService.syncPlaylist();
               activity.audioService.setPlaybackIndex( Audio23289.getCurrentItemIndex() );

               // Refresh list view
               PlaylistAdapter listAdapter = (PlaylistAdapter) activity.getListAdapter();
               // With no adapter set yet, only the activity's field changes; the visible list is
               // left as it was.
               if (listAdapter != null)
               {
                  listAdapter.setPlaylist( servicePlaylist );
               }
            }
         }
      }

      // Runs last, after the playlist has been settled.
      Audio23289.finishServiceConnection( activity );
   }

   public final void onServiceDisconnected( ComponentName name )
   {
      // audioService stays set after a disconnect; only serviceBound records the loss.
      activity.serviceBound = false;
   }

   /**
    * The activity whose fields both callbacks write.
    */
   private Audio23289 activity;
}
