/*
 * A broadcast receiver bound to one Audio23290 at construction. Its onReceive leaves every intent
 * unhandled.
 */
package net.mivorio.dev24266.app204666;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23290_SetRingtoneReceiver
  extends BroadcastReceiver
{
  final Audio23290 activity;
  
  public Audio23290_SetRingtoneReceiver(Audio23290 audio)
  {
    this.activity = audio;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
  }
}
