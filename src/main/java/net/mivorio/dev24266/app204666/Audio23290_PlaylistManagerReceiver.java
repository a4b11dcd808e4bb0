/*
 * Applies playlist manager broadcasts to Audio23290. A loaded or expanded playlist replaces the
 * activity's playlist, keeps the current loop mode and play order, and rebuilds the list. It is
 * then handed to the audio service if the service had no playlist or the same one. A not-loaded
 * reply calls expandPlaylist, and an expansion error hides the refresh progress.
 */
package net.mivorio.dev24266.app204666;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23290_PlaylistManagerReceiver
  extends BroadcastReceiver
{
  final Audio23290 activity;
  
  public Audio23290_PlaylistManagerReceiver(Audio23290 audio)
  {
    this.activity = audio;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    boolean attachToService = false;
    String action = intent.getAction();
    if ("net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
      // attachToService is decided before the playlist is replaced, so the service's playlist is
      // compared with the old one rather than the new one.
      if ((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || (this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))) {
        attachToService = true;
      }
      // The modes are read from the activity before the replacement, so the new playlist keeps the
      // current settings.
      LoopMode loopMode = this.activity.getRepeatMode();
      PlayOrder playOrder = this.activity.getPlaylistMode();
      Playlist loaded = intent.getParcelableExtra("net.mivorio.dev24266.app204666.PlaylistManager.extra.PLAYLIST");
      // A missing playlist extra leaves the activity unchanged.
      if (loaded != null)
      {
        this.activity.playlist = loaded;
        this.activity.playlist.setLoopMode(loopMode);
        this.activity.playlist.setPlayOrder(playOrder);
        this.activity.adoptPlaylist(this.activity.playlist);
        this.activity.setupList(this.activity.getListView());
        this.activity.updateIndicators();
        // Only the loaded path saves the playlist; the expanded path does not.
        this.activity.savePlaylist();
        if (attachToService)
        {
          // audioService cannot be null here, because attachToService is set only when it is
          // non-null.
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.syncPlaylist();
        }
        this.activity.updateSeekBar();
        // A paused service restarts the progress blink after the seek bar is updated.
        if ((this.activity.audioService != null) && (this.activity.audioService.getState() == PlaybackState.Paused)) {
          this.activity.startProgressBlink();
        }
      }
    }
    else if ("net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      this.activity.expandPlaylist();
    }
    else if ("net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
      if ((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || (this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))) {
        attachToService = true;
      }
      LoopMode loopMode = this.activity.getRepeatMode();
      PlayOrder playOrder = this.activity.getPlaylistMode();
      Playlist expanded = intent.getParcelableExtra("net.mivorio.dev24266.app204666.PlaylistManager.extra.PLAYLIST");
      if (expanded != null)
      {
        this.activity.playlist = expanded;
        this.activity.playlist.setLoopMode(loopMode);
        this.activity.playlist.setPlayOrder(playOrder);
        this.activity.adoptPlaylist(this.activity.playlist);
        this.activity.setupList(this.activity.getListView());
        this.activity.updateIndicators();
        if (attachToService)
        {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.syncPlaylist();
        }
      }
      // The refresh progress is hidden even when the playlist extra is missing.
      this.activity.hideRefreshProgress();
    }
    else if (!"net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.broadcast.ERROR".equals(action))
    {
      // Only ERROR reaches this branch; PLAYLIST_SAVED and unknown actions are ignored.
      String status = intent.getStringExtra("net.mivorio.dev24266.app204666.PlaylistManager.extra.STATUS");
      if (status != null)
      {
        PlaylistStatus playlistStatus;
        try
        {
          playlistStatus = PlaylistStatus.valueOf(status);
        }
        catch (IllegalArgumentException e)
        {
          // An unknown status name ends handling without any effect.
          return;
        }
        switch (playlistStatus)
        {
        // Only ERROR_EXPANDING has a visible effect; every other status is ignored.
        case ERROR_EXPANDING:
          this.activity.hideRefreshProgress();
          break;
        default:
          break;
        }
      }
    }
  }
}
