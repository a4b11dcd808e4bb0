/*
 * Meant to be posted to the scroll view's queue, so the scroll runs after pending layout has given
 * the content its height.
 */
package net.mivorio.dev24266.app204666;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll position. The x offset is always 0.
 */
final class Audio23288_ScrollToPositionRunnable implements Runnable
{
   Audio23288_ScrollToPositionRunnable( Audio23288 activity, ScrollView scrollView )
   {
      this.activity = activity;
      this.scrollView = scrollView;
   }

   @Override
   public final void run()
   {
      // trackInfoScrollY is read when this runs, not when it is constructed.
      scrollView.scrollTo( 0, activity.trackInfoScrollY );
   }

   private Audio23288 activity;
   private ScrollView scrollView;
}
