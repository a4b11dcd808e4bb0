/*
 * Tied to dialog 3, so that cancelling the dialog cancels activity.trackInfoTask, resets and
 * clears the track-info state, and removes the dialog.
 */
package net.mivorio.dev24266.app204666;

import android.content.DialogInterface;

/**
 * Cancelling dialog 3 stops a pending track-info lookup. With no task set, nothing happens.
 */
final class Audio23289_CancelTrackInfoListener implements DialogInterface.OnCancelListener
{
   Audio23289_CancelTrackInfoListener( Audio23289 activity )
   {
      this.activity = activity;
   }

   @Override
   public final void onCancel( DialogInterface dialog )
   {
      if (activity.trackInfoTask != null)
      {
         // Passing true allows the running thread to be interrupted; state and dialog are then
         // cleared.
         activity.trackInfoTask.cancel( true );
         Audio23289.resetTrackInfoState( activity );
         Audio23289.clearTrackInfo( activity );
         // removeDialog discards the saved dialog, so the next showDialog(3) builds it again from
         // scratch.
         activity.removeDialog( 3 );
      }
   }

   private Audio23289 activity;
}
