/*
 * Starts the repeater service when the APP_LAUNCHED action is received and stops it on any other
 * broadcast delivered here, logging the stop.
 */
package org.soltetec.btserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bluetooth.obd.RepeaterService;

public class ServiceBooter extends BroadcastReceiver {

  private static final String TAG = "BTServer";

  @Override
  public void onReceive(Context context, Intent intent) {
    if ("org.soltetec.torque.APP_LAUNCHED".equals(intent.getAction())) {
      // Application was started, start this service
      context.startService(new Intent(context, RepeaterService.class));
    } else {
      // Any other broadcast stops this service
      Log.d(TAG, "Torque repeater service exiting");
      // Stopping a service that isn't running simply returns false.
      context.stopService(new Intent(context, RepeaterService.class));
    }
  }
}
