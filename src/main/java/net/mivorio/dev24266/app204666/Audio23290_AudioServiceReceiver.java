/*
 * Updates the Audio23290 screen from audio service broadcasts. State changes drive the buttons,
 * seek bar, blink and title. Position changes move the seek bar and time label, now-playing text
 * sets the title, and errors show their message. Nothing happens unless the activity's playlist is
 * active. The state extra is a PlaybackState name read by parseState, and an unknown or missing
 * name ends handling early.
 */
package net.mivorio.dev24266.app204666;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio23290_AudioServiceReceiver
  extends BroadcastReceiver
{
  final Audio23290 activity;
  
  public Audio23290_AudioServiceReceiver(Audio23290 audio)
  {
    this.activity = audio;
  }
  
  /**
   * Returns null instead of throwing for a null or unknown name. Because valueOf is
   * case-sensitive, "Playing" gives Playing but "PLAYING" gives null.
   */
  private static PlaybackState parseState(String state)
  {
    if (state == null) {
      return null;
    }
    try
    {
      return PlaybackState.valueOf(state);
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (this.activity.isPlaylistActive())
    {
      if ("net.mivorio.dev24266.app204666.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.STATE");
        PlaybackState playbackState = parseState(state);
        // An unparseable state returns before the adapter is notified, so the list is not redrawn.
        if (playbackState == null) {
          return;
        }
        switch (playbackState)
        {
        // Preparing resets the bar to 0 and the time to 0:00, and takes the title from the service
        // when it is bound.
        case Preparing:
          if (this.activity.audioService != null) {
            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
          }
          this.activity.updatePlayPauseButtons(true);
          this.activity.stopProgressBlink();
          if (this.activity.seekBar != null) {
            this.activity.seekBar.setProgress(0);
          }
          this.activity.setCurrentTimeText("0:00");
          break;
        case Stopped:
          this.activity.resetProgress();
          this.activity.updatePlayPauseButtons(false);
          this.activity.stopProgressBlink();
          // The title is cleared only when statusText is set and does not already equal the
          // no-track string.
          if ((this.activity.statusText != null) && (!this.activity.statusText.equals(this.activity.getString(R.string.no_track)))) {
            this.activity.setTrackTitle("");
          }
          break;
        case Playing:
          this.activity.updateSeekBar();
          this.activity.updatePlayPauseButtons(true);
          this.activity.stopProgressBlink();
          break;
        case Paused:
          this.activity.updatePlayPauseButtons(false);
          this.activity.startProgressBlink();
          break;
        default:
          break;
        }
        // Every state, including the default case, ends with a list redraw. The cast assumes the
        // adapter is a BaseAdapter.
        BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("net.mivorio.dev24266.app204666.broadcast.POSITION_CHANGED".equals(action))
      {
        if (this.activity.seekBar != null)
        {
          // A missing position extra is read as 0.
          int position = intent.getIntExtra("net.mivorio.dev24266.app204666.extra.SEEK_POSITION", 0);
          this.activity.seekBar.setProgress(position);
          this.activity.setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("net.mivorio.dev24266.app204666.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          // Non-empty text is blanked while the service is stopped, unless statusText is null or
          // already equals the no-track string.
          if ((this.activity.audioService != null) && (this.activity.audioService.getState() == PlaybackState.Stopped)
              && (this.activity.statusText != null)
              && (!this.activity.statusText.equals(this.activity.getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          // Empty or missing text shows the no-track string instead.
          text = this.activity.getString(R.string.no_track);
        }
        this.activity.setTrackTitle(text);
      }
      else if (!"net.mivorio.dev24266.app204666.broadcast.TRACK_CHANGED".equals(action)
          && "net.mivorio.dev24266.app204666.broadcast.ERROR".equals(action))
      {
        // Only ERROR reaches this branch; TRACK_CHANGED and all other actions have no effect. A
        // missing message leaves the title as it is.
        String message = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.ERROR_MESSAGE");
        if (message != null) {
          this.activity.setTrackTitle(message);
        }
      }
    }
  }
}
