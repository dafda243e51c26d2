/*
 * Robolectric tests drive RepeaterService the way an OBD client would, over shadow Bluetooth
 * sockets, with Remote answering the service's bind to the diagnostics app. Before each test, the
 * static RepeaterService.remote is cleared, Remote is registered for the bind, the service is
 * created, and the test polls by reflection until the service's server socket exists. Each Client
 * connects to that socket, writes CR-terminated lines into what the service reads, and reads back
 * up to the '>' prompt. Tests change Remote's fields while the service runs, so those fields are
 * volatile or concurrent.
 */
package bluetooth.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RepeaterServiceTest {
  /**
   * One instance is shared by the test thread, which sets its answers, and the service, which
   * queries it through the bind.
   */
  private final Remote remote = new Remote();
  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<RepeaterService> controller;
  private BluetoothServerSocket serverSocket;

  /** The diagnostics app's remote service, answering as each test sets it. */
  private static final class Remote extends TorqueService.Stub {
    /**
     * A command with no entry yields null, which the service reports as NO DATA.
     */
    final Map<String, String[]> lines = new ConcurrentHashMap<>();
    volatile boolean connected = true;
    volatile int protocol = 6;
    /**
     * When set, every PID request fails as if the diagnostics app's process had died.
     */
    volatile boolean dead;

    @Override public String[] requestPids(String command) throws RemoteException {
      if (dead) {
        throw new DeadObjectException();
      }
      return lines.get(command);
    }

    @Override public int getProtocolNumber() {
      return protocol;
    }

    @Override public boolean isConnected() {
      return connected;
    }

    @Override public String getProtocolName() {
      return "ISO 15765-4 (CAN 11/500)";
    }

    @Override public int getSensorCount() {
      return 20;
    }
  }

  @Before
  public void createService() throws Exception {
    // The field is static, so a binding left by an earlier test would otherwise carry over.
    RepeaterService.remote = null;
    remote.lines.put("010C", new String[] {"7E804410C1AF8"});
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName("org.soltetec.torque", "org.soltetec.torque.remote.TorqueService"), remote);
    // With this, the bind completes inside bindService instead of waiting for the main looper.
    shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
    controller = Robolectric.buildService(RepeaterService.class).create();
    // The server socket is opened off the main thread.
    while ((serverSocket = serverSocketOf(controller.get())) == null) {
      Thread.sleep(10);
    }
  }

  /**
   * Reads the private serverSocket field, which stays null until the service has opened it.
   */
  private static BluetoothServerSocket serverSocketOf(RepeaterService service) throws Exception {
    Field field = RepeaterService.class.getDeclaredField("serverSocket");
    field.setAccessible(true);
    return (BluetoothServerSocket) field.get(service);
  }

  /** A Bluetooth client of the service's server socket. */
  private final class Client {
    final OutputStream typed;
    final InputStream replies;

    Client() {
      // Each call hands the server socket a new connection from the same fixed device address.
      BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(
          BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
      // The feeder carries what the service reads, and the sink carries what the service wrote, so
      // the names are reversed from the client's side.
      typed = shadowOf(socket).getInputStreamFeeder();
      replies = shadowOf(socket).getOutputStreamSink();
    }

    void type(String line) throws IOException {
      typed.write((line + "\r").getBytes());
      typed.flush();
    }

    /** What the service sends up to its prompt, or up to the end of the connection. */
    String read() {
      StringBuilder reply = new StringBuilder();
      try {
        // Stops after the '>' prompt (inclusive) or at end of stream (-1), so a dropped client
        // returns whatever came before the drop.
        for (int b = replies.read(); b >= 0; b = replies.read()) {
          reply.append((char) b);
          if (b == '>') {
            break;
          }
        }
      } catch (IOException ended) {
        // The service dropped this client.
      }
      return reply.toString();
    }

    String ask(String line) throws IOException {
      type(line);
      return read();
    }
  }

  @Test
  public void servesTwoClientsAtOnceEachWithItsOwnState() throws Exception {
    // Both clients connect before either speaks, and second asks first, which shows replies don't
    // depend on order or shared state.
    Client first = new Client();
    Client second = new Client();
    // ATH1 turns headers on for first only, so it gets the whole line while second gets "410C1AF8"
    // with the header cut.
    assertEquals("OK\n>", first.ask("ATH1"));
    second.type("010C");
    first.type("010C");
    assertEquals("SEARCHING...\n7E804410C1AF8\n>", first.read());
    assertEquals("SEARCHING...\n410C1AF8\n>", second.read());
  }

  @Test
  public void answersAtCommands() throws Exception {
    Client client = new Client();
    // Commands are matched regardless of case and inner spaces, and an empty line gets only the
    // prompt.
    assertEquals("Torque OBD2 Service v1.0\n>", client.ask("atz"));
    assertEquals("Torque OBD2 Repeater\n>", client.ask("ATI"));
    assertEquals("OK\n>", client.ask("AT SH 7E0"));
    assertEquals("OK\n>", client.ask("ATE0"));
    assertEquals("ISO 15765-4 (CAN 11/500)\n>", client.ask("ATDP"));
    assertEquals("6\n>", client.ask("ATDPN"));
    assertEquals(">", client.ask(""));
    // Once the remote reports itself disconnected, ATDP falls back to AUTO and ATDPN to 0.
    remote.connected = false;
    assertEquals("AUTO\n>", client.ask("ATDP"));
    assertEquals("0\n>", client.ask("ATDPN"));
  }

  @Test
  public void searchesOnceWaitingUntilTheRemoteIsConnected() throws Exception {
    remote.connected = false;
    Client client = new Client();
    client.type("01 0c");
    // Reads exactly 13 bytes, the 12 of "SEARCHING..." plus the newline, because the answer must
    // not arrive while the remote is disconnected.
    assertEquals("SEARCHING...\n", new String(client.replies.readNBytes(13)));
    remote.connected = true;
    assertEquals("410C1AF8\n>", client.read());
    // No second SEARCHING..., and the trailing "1" doesn't stop "010C1" from being answered from
    // the "010C" entry.
    assertEquals("410C1AF8\n>", client.ask("010C1"));
  }

  @Test
  public void cutsEightHeaderCharactersForProtocolsOneToFive() throws Exception {
    // With protocol 3, the first 8 characters of each line are cut: "48 6B 10 41 05 7B" becomes "
    // 41 05 7B", leading space kept.
    remote.protocol = 3;
    remote.lines.put("0105", new String[] {"48 6B 10 41 05 7B", "48 6B 18 41 05 7C"});
    assertEquals("SEARCHING...\n 41 05 7B\n 41 05 7C\n>", new Client().ask("0105"));
  }

  @Test
  public void saysNoDataOrNotReady() throws Exception {
    Client client = new Client();
    // Only the first PID request on a connection is preceded by SEARCHING..., and an unknown
    // command gives NO DATA.
    assertEquals("SEARCHING...\nNO DATA\n>", client.ask("0101"));
    remote.lines.put("0101", new String[] {"NOT READY"});
    assertEquals("NOT READY\n>", client.ask("0101"));
  }

  @Test
  public void bindsTheDiagnosticsAppAndDropsItWhenItDies() throws Exception {
    Client client = new Client();
    assertEquals("Torque OBD2 Repeater\n>", client.ask("ATI"));
    assertSame(remote, RepeaterService.remote);
    remote.dead = true;
    // No prompt follows, because the failed request ends this client's connection, and the service
    // clears its static remote.
    assertEquals("SEARCHING...\n", client.ask("010C"));
    assertNull(RepeaterService.remote);
  }

  @Test
  public void answersBeforeTheBindCompletesAndAfterADisconnect() throws Exception {
    // The bind now completes only when the main looper runs, so the first request must wait for
    // it.
    shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(false);
    Client client = new Client();
    client.type("010C");
    assertEquals("SEARCHING...\n", new String(client.replies.readNBytes(13)));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("410C1AF8\n>", client.read());
    // After a disconnect, requests answer NO DATA without searching again, and the protocol
    // queries revert to AUTO and 0.
    controller.get().connection.onServiceDisconnected(null);
    assertEquals("NO DATA\n>", client.ask("010C"));
    assertEquals("AUTO\n>", client.ask("ATDP"));
    assertEquals("0\n>", client.ask("ATDPN"));
  }

  /** A device's Bluetooth, whose RFCOMM server can't open while it is switched off. */
  @Implements(BluetoothAdapter.class)
  public static class ShadowSwitchedBluetoothAdapter extends ShadowBluetoothAdapter {
    /**
     * Only while the adapter is off does opening the RFCOMM server fail; otherwise the default
     * shadow opens it.
     */
    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
        throws IOException {
      if (getState() == BluetoothAdapter.STATE_OFF) {
        throw new IOException("Bluetooth is off");
      }
      return super.listenUsingRfcommWithServiceRecord(name, uuid);
    }
  }

  @Test
  @Config(shadows = ShadowSwitchedBluetoothAdapter.class)
  public void startsWhileBluetoothIsOffAndListensOnceItIsOn() throws Exception {
    ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
    bluetooth.setState(BluetoothAdapter.STATE_OFF);
    CountDownLatch created = new CountDownLatch(1);
    // Turning Bluetooth on after a 5-second timeout keeps the test from deadlocking if create
    // blocks until Bluetooth is on.
    new Thread(() -> {
      try {
        // On once the service is created, or after 5 s if creating it waits for Bluetooth.
        created.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {
      }
      bluetooth.setState(BluetoothAdapter.STATE_ON);
    }).start();
    RepeaterService service = Robolectric.buildService(RepeaterService.class).create().get();
    // Right after create, with Bluetooth still off, no server socket exists yet.
    assertNull(serverSocketOf(service));
    created.countDown();
    while (serverSocketOf(service) == null) {
      Thread.sleep(10);
    }
  }

  @Test
  public void releasesTheServerSocketAndTheBindingWhenDestroyed() throws Exception {
    // The connection alone makes the service bind, so the Client itself is never used.
    new Client();
    // The client's thread binds before it first reads, and reads nothing more before it is typed to.
    while (RepeaterService.remote == null) {
      Thread.sleep(10);
    }
    controller.destroy();
    // Destroying the service closes its server socket, so a later accept fails with "Socket
    // closed".
    assertEquals("Socket closed",
        assertThrows(IOException.class, () -> serverSocket.accept(1)).getMessage());
    assertTrue(shadowOf(app).getUnboundServiceConnections().contains(controller.get().connection));
    assertNull(RepeaterService.remote);
  }
}
