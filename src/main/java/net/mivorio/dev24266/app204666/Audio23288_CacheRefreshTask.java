/*
 * Checks one playlist against the cache and audio services on a background thread, then redraws
 * the activity's list on the UI thread if anything changed. The work splits two ways. With a
 * connected audio service, it clears completion flags, resumes queued downloads, stops stale
 * playback states and rewrites the current item's state. Without one, it only clears flags. As an
 * AsyncTask, each instance can be executed only once, and the activity field must be set first.
 */
package net.mivorio.dev24266.app204666;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings each playlist item's cache flag and state in line with the audio
 * service. It returns whether the list needs redrawing.
 */
final class Audio23288_CacheRefreshTask extends AsyncTask
{
   /**
    * Nothing needs undoing on cancel, since each change goes to the cache service as soon as it is
    * made. AsyncTask does not call onPostExecute for a cancelled task.
    */
   protected final void onCancelled()
   {
   }

   protected final Object doInBackground( Object[] params )
   {
      // Any single flag or state change below sets this, and one change is enough to redraw the
      // whole list.
      boolean refresh = false;

      // Without a playlist or a cache service, nothing is checked and false is returned.
      if ((activity.playlist != null) && (activity.audioCacheService != null))
      {
         // Check if on Wi-Fi or if cellular access allowed
         boolean onWifi = NetworkChecker.isWifiConnected();
         // Both network values are read once per pass, so a network change during the loop only
         // counts on the next pass.
         boolean cellularAllowed = NetworkChecker.isCellularAllowed();

         // The count is fixed before the loop starts. Null items are skipped without ending the
         // pass.
         int itemCount = activity.playlist.size();
         if (activity.audioService != null)
         {
            // When the service holds another playlist, an empty item stands in as current, so no
            // item counts as current.
            boolean serviceMatches = activity.playlist.contains( activity.audioService.getPlaylist() );
            AudioItem currentItem;
            if (serviceMatches)
            {
               currentItem = activity.audioService.getCurrentItem();
            }
            else
            {
               // Use empty item
               currentItem = AudioItem.empty();
            }

            // Cancellation is checked at the start of each item, so the item in progress is always
            // finished.
            for (int i = 0; i < itemCount; i++)
            {
               // Stop if the task is cancelled
               if (isCancelled())
               {
                  break;
               }

               AudioItem item = activity.playlist.getItem( i );
               if (item != null)
               {
                  // Get item key
                  String key = item.getKey();
                  // This is computed even when the service holds another playlist. It then
                  // compares against the empty item, and serviceMatches is checked alongside it
                  // below anyway.
                  boolean isCurrentItem = item.isSameAs( currentItem );

                  if (activity.audioCacheService.containsItem( key ))
                  {
                     // Item found in cache, so get state
                     CacheItem cacheItem = activity.audioCacheService.getItem( key );

                     // Sanity check: reset flag if music file appears complete.
                     if(cacheItem.isComplete() && (!onWifi || !Audio23288.isPlayingItem( activity, key )))
                     {
                        // The flag is kept only for a complete item that is playing while on
                        // Wi-Fi; otherwise it is cleared.
                        activity.audioCacheService.setItemFlag( key, false );
                        // Completion flags are cleared for every complete item off Wi-Fi. On
                        // Wi-Fi, they are cleared only for items that are not the one playing.
                        refresh = true;
                     }

                     // A resumed download does not set refresh. Only flag and state changes cause
                     // a redraw.
                     CacheState state = cacheItem.getState();

                     // If cellular is allowed, start downloading any queued items
                     if (cellularAllowed && (state == CacheState.QUEUED))
                     {
                        // Check for other conditions to prevent downloading if item should not be cached
                        if (item.isCacheable() && !item.getOptions().isEnabled())
                        {
                           // Resume download of item
                           activity.audioCacheService.download( item.getKey(), false, false );
                        }
                     }
                     // If not current item and item is playing, stop it
                     else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) &&
                              (!serviceMatches || !isCurrentItem))
                     {
                        // If not current item and item is playing, stop it
                        activity.audioCacheService.setItemStatus( key, CacheState.STOPPED );
                        // Stopping a stale state changes what the row shows, so the list is
                        // redrawn.
                        refresh = true;
                     }
                  }

                  // The current item's state is rewritten on every pass while it is playing or
                  // paused, cached or not, so the list is redrawn each time.
                  if (serviceMatches && isCurrentItem)
                  {
                     // isPlaying is tested first, so a service that reports both playing and
                     // paused is treated as playing.
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                        {
                           activity.audioCacheService.setItemStatus( key, CacheState.STREAMING );
                        }
                        else
                        {
                           activity.audioCacheService.setItemStatus( key, CacheState.PLAYING );
                        }
                        refresh = true;
                     }
                     else if (activity.audioService.isPaused())
                     {
                        // Sanity check: Update state if paused
                        activity.audioCacheService.setItemStatus( key, CacheState.PAUSED );
                        refresh = true;
                     }
                  }
               }
            }
         }
         else
         {
            // No audio service, but still do basic checks
            for (int i = 0; i < itemCount; i++)
            {
               // Stop if the task is cancelled
               if (isCancelled())
               {
                  break;
               }

               AudioItem item = activity.playlist.getItem( i );
               if (item != null)
               {
                  // Get item key
                  String key = item.getKey();

                  // Without a service only the flag is checked. Stale PLAYING or STREAMING states
                  // are left as they are.
                  if (activity.audioCacheService.containsItem( key ))
                  {
                     CacheItem cacheItem = activity.audioCacheService.getItem( key );
                     if(cacheItem.isComplete() && (!onWifi || !Audio23288.isPlayingItem( activity, key )))
                     {
                        activity.audioCacheService.setItemFlag( key, false );
                        refresh = true;
                     }
                  }
               }
            }
         }
      }

      // Boxed because the task is raw-typed; onPostExecute casts the result back to Boolean.
      return new Boolean( refresh );
   }

   /**
    * Not called for a cancelled task. isCancelled is still tested below.
    */
   protected final void onPostExecute( Object result )
   {
      // The cast cannot fail, because doInBackground always returns a Boolean. The test below
      // auto-unboxes it.
      Boolean refresh = (Boolean) result;

      // Redraws only when something changed and the task was not cancelled. The adapter must be a
      // BaseAdapter, or the cast throws ClassCastException.
      if (!isCancelled() && (refresh))
      {
         BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
         if (baseAdapter != null)
         {
            baseAdapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Must be set before execute, because doInBackground dereferences it without a null check.
    */
   public Audio23288 activity;
}
