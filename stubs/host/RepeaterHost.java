// Stand-in for Android, the app's host, with Robolectric as the device: it delivers the diagnostics
// app's launch broadcast, creates the service that the receiver starts, serves the diagnostics app's
// stand-in for the service's bind, connects one Bluetooth client to the service's server socket and
// types each line of standard input there, printing what the service sends back.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.soltetec.torque.remote.TorqueServiceStandIn;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class RepeaterHost {

  public static void main(String[] args) {
    JUnitCore junit = new JUnitCore();
    junit.addListener(new TextListener(System.err));
    System.exit(junit.run(RepeaterHost.class).wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    // The service's own println log stands for logcat: it goes to stderr, the replies to stdout.
    PrintStream out = System.out;
    System.setOut(System.err);
    Properties answers = new Properties();
    try (Reader reader =
        new FileReader(System.getProperty("torque.properties", "stubs/torque.properties"))) {
      answers.load(reader);
    }
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName("org.soltetec.torque", "org.soltetec.torque.remote.TorqueService"),
        new TorqueServiceStandIn(answers));
    // The bind completes within bindService, which the client's thread calls before it reads.
    shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);

    app.sendBroadcast(new Intent("org.soltetec.torque.APP_LAUNCHED"));
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedService();
    Class<? extends Service> serviceClass =
        Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
    Service service = Robolectric.buildService(serviceClass, started).create().startCommand(0, 1).get();

    Field serverSocket = serviceClass.getDeclaredField("serverSocket");
    serverSocket.setAccessible(true);
    // The service opens its server socket off the main thread.
    while (serverSocket.get(service) == null) {
      Thread.sleep(10);
    }
    BluetoothSocket client = shadowOf((BluetoothServerSocket) serverSocket.get(service))
        .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
    OutputStream typed = shadowOf(client).getInputStreamFeeder();
    InputStream replies = shadowOf(client).getOutputStreamSink();

    BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = lines.readLine()) != null; ) {
      typed.write((line + "\r").getBytes());
      typed.flush();
      for (int b = replies.read(); b != '>'; b = replies.read()) {
        out.write(b);
      }
      out.println('>');
    }
  }
}
