/*
 * Switches the activity's blinkingView between visible and invisible on each run, driven by the
 * shared blinkVisible flag; it does not reschedule itself.
 */
package net.mivorio.dev24266.app204666;

import android.view.View;

final class ToggleVisibilityRunnable implements Runnable
{
   ToggleVisibilityRunnable( Audio23289 activity )
   {
      this.activity = activity;
   }

   public final void run()
   {
      if (activity.blinkingView != null)
      {
         if (activity.blinkVisible)
         {
            activity.blinkingView.setVisibility( View.VISIBLE );
         }
         else
         {
            activity.blinkingView.setVisibility( View.INVISIBLE );
         }
         // Flipping after applying means the next run shows the opposite state.
         activity.blinkVisible = !activity.blinkVisible;
      }
   }

   private Audio23289 activity;
}
