/*
 * Robolectric tests check how ServiceBooter reacts to broadcasts: the diagnostics app's launch
 * action starts RepeaterService, and any other action delivered to it stops RepeaterService. Each
 * test idles the main looper so the broadcast is delivered, then checks that exactly one of start
 * or stop happened.
 */
package org.soltetec.btserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bluetooth.obd.RepeaterService;

@RunWith(RobolectricTestRunner.class)
public class ServiceBooterTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void launchBroadcastStartsTheRepeater() {
    app.sendBroadcast(new Intent("org.soltetec.torque.APP_LAUNCHED"));
    shadowOf(Looper.getMainLooper()).idle();

    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(RepeaterService.class.getName(), started.getComponent().getClassName());
    assertNull(shadowOf(app).getNextStoppedService());
  }

  @Test
  public void anyOtherBroadcastStopsTheRepeater() {
    // The intent names ServiceBooter explicitly, so it is delivered even though its action isn't
    // the launch action.
    app.sendBroadcast(new Intent("org.soltetec.torque.APP_CLOSED").setClass(app, ServiceBooter.class));
    shadowOf(Looper.getMainLooper()).idle();

    Intent stopped = shadowOf(app).getNextStoppedService();
    assertEquals(RepeaterService.class.getName(), stopped.getComponent().getClassName());
    assertNull(shadowOf(app).getNextStartedService());
  }
}
