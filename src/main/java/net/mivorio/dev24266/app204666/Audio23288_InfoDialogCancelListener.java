/*
 * Works with the button listener, so leaving the info dialog by either route leaves the activity's
 * flag false.
 */
package net.mivorio.dev24266.app204666;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the info dialog is cancelled.
 */
final class Audio23288_InfoDialogCancelListener implements DialogInterface.OnCancelListener
{
   Audio23288_InfoDialogCancelListener( Audio23288 activity )
   {
      this.activity = activity;
   }

   @Override
   public final void onCancel( DialogInterface dialog )
   {
      activity.showingTrackInfo = false;
   }

   private Audio23288 activity;
}
