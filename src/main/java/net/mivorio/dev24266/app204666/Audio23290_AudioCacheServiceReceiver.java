/*
 * A broadcast receiver holding an Audio23290 reference. Its onReceive does nothing with any intent
 * it gets.
 */
package net.mivorio.dev24266.app204666;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23290_AudioCacheServiceReceiver
  extends BroadcastReceiver
{
  Audio23290 activity;
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
  }
}
