/*
 * AlertDialog closes itself after a button click, so only the activity's flag needs resetting
 * here.
 */
package net.mivorio.dev24266.app204666;

import android.content.DialogInterface;

/**
 * Any button clears showingTrackInfo; the button index is ignored.
 */
final class Audio23288_InfoDialogClickListener implements DialogInterface.OnClickListener
{
   Audio23288_InfoDialogClickListener( Audio23288 activity )
   {
      this.activity = activity;
   }

   public final void onClick( DialogInterface dialog, int button )
   {
      activity.showingTrackInfo = false;
   }

   private Audio23288 activity;
}
