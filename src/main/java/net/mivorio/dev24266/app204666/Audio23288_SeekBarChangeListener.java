/*
 * Turns user drags of the playback seek bar into service seeks and time-label updates on the
 * activity. The same progress value goes to seekTo and to formatTime unchanged.
 */
package net.mivorio.dev24266.app204666;

import android.widget.SeekBar;

final class Audio23288_SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
{
   Audio23288_SeekBarChangeListener( Audio23288 activity )
   {
      this.activity = activity;
   }

   /**
    * Only user drags act here, so setProgress calls from code never trigger a seek.
    */
   public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
   {
      if (fromUser && (activity.audioService != null))
      {
         // With no active playlist, the time label still follows the drag but playback is not
         // moved.
         if (activity.isPlaylistActive())
         {
            activity.audioService.seekTo( progress );
         }
         activity.setTimeLabel( Audio23288.formatTime( progress ) );
      }
   }

   /**
    * Start and end of a drag need no handling, because every progress step already seeks.
    */
   public final void onStartTrackingTouch( SeekBar seekBar )
   {
   }

   public final void onStopTrackingTouch( SeekBar seekBar )
   {
   }

   private Audio23288 activity;
}
