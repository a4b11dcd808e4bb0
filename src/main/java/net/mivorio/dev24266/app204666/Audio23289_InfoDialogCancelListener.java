/*
 * Resets the activity's showingTrackInfo flag whenever the dialog it is attached to is cancelled,
 * for example with the back key.
 */
package net.mivorio.dev24266.app204666;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the info dialog is cancelled.
 */
final class Audio23289_InfoDialogCancelListener implements DialogInterface.OnCancelListener
{
   Audio23289_InfoDialogCancelListener( Audio23289 activity )
   {
      this.activity = activity;
   }

   @Override
   public final void onCancel( DialogInterface dialog )
   {
      activity.showingTrackInfo = false;
   }

   private Audio23289 activity;
}
