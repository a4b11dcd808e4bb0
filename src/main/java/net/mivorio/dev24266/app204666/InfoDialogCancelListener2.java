package net.mivorio.dev24266.app204666;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the info dialog is cancelled.
 */
final class InfoDialogCancelListener2 implements DialogInterface.OnCancelListener
{
   InfoDialogCancelListener2( Audio23289 activity )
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
