/*
 * Resets the activity's showingTrackInfo flag when any button of the dialog it is attached to is
 * clicked.
 */
package net.mivorio.dev24266.app204666;

import android.content.DialogInterface;

/**
 * Any button clears showingTrackInfo; the button index is ignored.
 */
final class Audio23289_InfoDialogClickListener implements DialogInterface.OnClickListener
{
   Audio23289_InfoDialogClickListener( Audio23289 activity )
   {
      this.activity = activity;
   }

   public final void onClick( DialogInterface dialog, int button )
   {
      activity.showingTrackInfo = false;
   }

   private Audio23289 activity;
}
