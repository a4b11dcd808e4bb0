/*
 * Refreshes the Audio23289 seek bar and elapsed-time text from the audio service's position,
 * reposting the activity's progressUpdater each second while playback continues.
 */
package net.mivorio.dev24266.app204666;

final class ProgressUpdateRunnable implements Runnable
{
   ProgressUpdateRunnable( Audio23289 activity )
   {
      this.activity = activity;
   }

   public final void run()
   {
      if (activity.audioService != null)
      {
         if (activity.seekBar != null)
         {
            int current = activity.audioService.getPosition();
            // A position of -1 shows as 0:00 instead of being formatted, though the bar still
            // receives -1.
            if (current != -1)
            {
               activity.seekBar.setProgress( current );
               Audio23289.setCurrentTimeText( activity, Audio23289.formatTime( current ) );
            }
            else
            {
               activity.seekBar.setProgress( current );
               Audio23289.setCurrentTimeText( activity, "0:00" );
            }

            // Keep checking every second if still playing
            if (activity.audioService.isPlaying())
            {
               // Once playback stops, nothing is reposted, so updates end until progressUpdater is
               // posted again.
               activity.seekBar.postDelayed( activity.progressUpdater, 1000 );
            }
         }
         else
         {
            // Without a seek bar, only the time display is reset and polling stops.
            Audio23289.resetTimeDisplay( activity );
         }
      }
   }

   private Audio23289 activity;
}
