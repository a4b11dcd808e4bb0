/*
 * Ends a track-info lookup that has nothing to read. It closes the progress dialog and shows a
 * long toast. The activity's fields, flag and task are left untouched.
 */
package net.mivorio.dev24266.app204666;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast instead of opening dialog 2.
 */
final class Audio23288_TrackInfoUnavailableToast implements Runnable
{
   Audio23288_TrackInfoUnavailableToast( Audio23288 activity )
   {
      this.activity = activity;
   }

   public final void run()
   {
      activity.removeDialog( 3 );
      Toast.makeText( activity,
                      "Unable to get track info for that item.",
                      Toast.LENGTH_LONG ).show();
   }

   private Audio23288 activity;
}
