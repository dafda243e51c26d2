/*
 * Runs a background service that accepts Bluetooth RFCOMM clients and answers their line-based AT
 * and PID request commands with data from a bound remote TorqueService. onCreate opens the server
 * socket through startListening, which then starts an AcceptThread; that thread hands each
 * accepted socket to a new ClientThread. Each ClientThread splits incoming bytes into lines, binds
 * the remote service while the shared static remote field is null, and passes each line to
 * handleCommand, which writes the reply and a trailing prompt. onDestroy sets destroyed, closes
 * the server socket and unbinds, which ends the listen and accept loops.
 */
package bluetooth.obd;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public class RepeaterService extends Service {

  /**
   * Fixed service UUID registered with the server socket; a client has to connect with this same
   * UUID.
   */
  private static UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  /**
   * Shared by all client threads: set on bind, cleared on disconnect, DeadObjectException or
   * destroy.
   */
  public static TorqueService remote;

  /**
   * Service record name passed when listening, and also the log tag used by send.
   */
  private String serviceName = "TorqueRepeater";

  /**
   * Set by any client's ATSH command; it is a service field, so one value is shared by all
   * clients.
   */
  private String header = "";

  /**
   * Looked up by reflection in onCreate; both are null if the lookup fails.
   */
  private Method startForegroundMethod;
  private Method stopForegroundMethod;

  private Object[] argsPair = new Object[2];
  private Object[] argsSingle = new Object[1];
  /**
   * Parameter types for the reflective lookups of startForeground(int, Notification) and
   * stopForeground(boolean).
   */
  private static final Class[] startForegroundSignature = new Class[] {
      int.class, Notification.class};
  private static final Class[] stopForegroundSignature = new Class[] {
    boolean.class};

  private Handler handler;
  private NotificationManager notificationManager;
  private Context appContext;

  private String versionName = "";

  private BluetoothAdapter bluetoothAdapter;
  private BluetoothServerSocket serverSocket;

  /** Set when the service is destroyed; ends the listening and accept loops. */
  private volatile boolean destroyed = false;

  /**
   * Any failure from startListening is logged and swallowed; the inner try keeps a failure while
   * logging from escaping too.
   */
  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    try {
      startListening();
    } catch (Throwable e) {
      try {
        Log.e("BTServer", e.getMessage(), e);
      } catch (Throwable e1) {
      }
    }
  }

  /**
   * One connection object is used for every bindService call from every client thread and for
   * unbindService in onDestroy.
   */
  TorqueServiceConnection connection = new TorqueServiceConnection(this);

  /**
   * Accepts clients until the service is destroyed, giving each its own ClientThread so several
   * can be served at once.
   */
  public final class AcceptThread extends Thread {
    @Override
    public final void run() {
      while (!destroyed) {
        try {
          // accept blocks until a client connects; once onDestroy closes the socket it throws, and
          // the destroyed check then ends the loop.
          BluetoothSocket socket = serverSocket.accept();
          new ClientThread(socket).start();
        } catch (Throwable e) {
          try {
            // Pauses a second after any failure so a socket that keeps failing doesn't spin this
            // thread.
            Thread.sleep(1000L);
          } catch (InterruptedException ignored) {
          }
          // Ignore, until it comes good
          e.printStackTrace();
        }
      }
    }


  }

  /**
   * Blocks, retrying every 500 ms, until the RFCOMM server socket opens or the service is
   * destroyed; only then is the accept thread started.
   */
  private void startListening() {
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    boolean connected = false;
    handler = new Handler(Looper.getMainLooper());
    // Any failure, including a null default adapter, is caught and retried after 500 ms, so this
    // call can block for as long as Bluetooth stays unavailable.
    while (!connected && !destroyed) {
      try {
        serverSocket =
            bluetoothAdapter.listenUsingRfcommWithServiceRecord(serviceName, uuid);
        connected = true;
      } catch (Throwable e) {
        e.printStackTrace();
        try {
          Thread.sleep(500);
        } catch (InterruptedException e1) {
          // Ignore
        }
      }
    }
    new AcceptThread().start();
  }

  /**
   * Serves one connected socket and owns its streams, cached protocol number, header mode and
   * searching flag; it runs until reading or a remote call fails.
   */
  public final class ClientThread extends Thread {
    private BluetoothSocket socket;
    private BufferedInputStream input;
    private BufferedOutputStream outputStream;
    /**
     * Earliest time of the next bind request.
     */
    private long nextBindAttempt = 0;

    /**
     * Protocol number fetched from the remote on first use while headers are off; -1 means not
     * fetched yet, and it is not refreshed later.
     */
    private int protocol = -1;

    /**
     * Toggled by ATH1 and ATH0; when true PID lines are sent whole, otherwise their header prefix
     * is cut.
     */
    private boolean headersEnabled = false;

    public ClientThread(BluetoothSocket s) {
      socket = s;
    }

    @Override
    public final void run() {
      try {
        input = new BufferedInputStream(socket.getInputStream(), 100);
        outputStream = new BufferedOutputStream(socket.getOutputStream(), 100);
        // Accumulates the current command across reads until a CR or LF arrives.
        StringBuffer sb = new StringBuffer();
        byte[] buf = new byte[200];
        while (true) {
          if (remote == null) {
            // Rebind every second
            if (System.currentTimeMillis() > nextBindAttempt) {
              // Flags of 0 bind without creating the target service; remote stays null until the
              // connection callback sets it.
              bindService(new Intent().
                  setClassName("org.soltetec.torque",
                  "org.soltetec.torque.remote.TorqueService"),
                  connection, 0);
              // Throttle, e.g. a bind at t=5000 ms blocks further attempts until t passes 6000 ms,
              // while reads keep being served meanwhile.
              nextBindAttempt = System.currentTimeMillis() + 1000;
            }
          }
          input.available();

          // read blocks until bytes arrive; r is the count filled, so only buf[0] to buf[r-1] are
          // scanned.
          int r = input.read(buf);
          for (int ix = 0; ix < r; ix++) {
            byte b = buf[ix];
            if (b == -1) {
              break;
            } else if (b == '\n' || b == '\r') {
              // Complete line sent
              handleCommand(sb.toString().toUpperCase());
              // Since CR and LF each end a line, a CR LF pair also dispatches an empty line, which
              // matches no branch and just gets the prompt.
              sb.delete(0, sb.length());
            } else if (b > '\t') {
              sb.append((char) b);
            }
          }
        }
      } catch (Throwable e) {
        // Any failure, including the IOException handleCommand throws after a remote error, closes
        // this client's socket and ends the thread.
        e.printStackTrace();
        try {
          socket.close();
        } catch (Throwable e1) {
        }
      }

    }

    /**
     * Set after this client's first PID request has waited for the remote; later PID requests skip
     * SEARCHING and the wait.
     */
    private boolean searching = false;

    /**
     * Spaces are stripped from the already upper-cased line, e.g. "01 0c" arrives as "010C". Every
     * command, known or not, ends with the ">" prompt. Remote failures become IOException so run
     * closes the socket, and a DeadObjectException also clears remote so the client threads
     * rebind.
     */
    private void handleCommand(String in) throws IOException {
      System.out.println("<-- " + in);
      try {
        String cmd = in.replace(" ", "");
        String reply = null;
        if (cmd.startsWith("ATSH")) {
          // Set header: the value is stored and acknowledged with OK
          reply = "OK\n";
          System.out.println("--> " + reply);
          send(reply.getBytes());
          // Keeps everything after the ATSH prefix, e.g. ATSH7E0 stores 7E0.
          header = cmd.substring(4);
        } else
          if (cmd.startsWith("01") || cmd.startsWith("14") ||
            cmd.startsWith("22") ||
            cmd.startsWith("21") ||
            cmd.startsWith("23") ||
            cmd.startsWith("03") ||
            cmd.startsWith("07") ||
            cmd.startsWith("13") ||
            cmd.startsWith("18") ||
            cmd.startsWith("19") ||
            cmd.startsWith("04") ||
            cmd.startsWith("05") ||
            cmd.startsWith("06")) {

          // This is a request for PIDS

          // Make sure its a multiple of 2 characters. If not chop the last one off
          if (cmd.length() % 2 != 0) {
            // E.g. "010C1" becomes "010C", so the remote receives whole hex byte pairs.
            cmd = cmd.substring(0, cmd.length() - 1);
          }

          // Set once NOT READY or NO DATA has been sent, so no PID lines follow.
          boolean done = false;
          if (!searching ) {
            reply = "SEARCHING...\n";
            System.out.println("--> " + reply);
            send(reply.getBytes());
            // Blocks this client, polling every 500 ms with no time limit, until a remote is bound
            // and reports connected.
            waitForReady();
            searching = true;
          }
          String[] pids;
          // A first entry of "NOT READY" means the remote has no data yet; no remote means no data.
          pids = remote == null ? null : remote.requestPids(cmd);
          if (pids != null && pids.length > 0 &&
              pids[0].equals("NOT READY")) {
            reply = "NOT READY\n";
            System.out.println("--> " + reply);
            send(reply.getBytes());
            done = true;
          }

          // A NOT READY result has a non-empty array, so it never also produces NO DATA.
          if (pids == null || pids.length == 0) {
            reply = "NO DATA\n";
            System.out.println("--> " + reply);
            send(reply.getBytes());
            done = true;
          }

          if (!done) {
            if (headersEnabled) {
              for (String pid : pids) {
                String line = pid + "\n";
                System.out.println("--> " + line);
                send(line.getBytes());
              }
            } else {
              // Prefix length to strip: 5 characters by default, 8 for protocols 1 to 5; e.g. a
              // 20-character line is sent as its last 15 or 12 characters.
              int chopTo = 5;
              if (protocol == -1) {
                protocol = remote.getProtocolNumber();
              }
              if (protocol == 1 || protocol == 2 || protocol == 3 ||
                protocol == 4 || protocol == 5)
                chopTo = 8;

              for (String pid : pids) {
                // Cut off the header part before sending
                String line = (pid.substring(chopTo)) + "\n";
                System.out.println("--> " + line);
                send(line.getBytes());
              }
            }
          }
        } else if (cmd.startsWith("AT")) {
          // Header mode is per client thread, so ATH1 from one client doesn't change another's
          // replies.
          if ("ATH0".equals(cmd)) {
            headersEnabled = false;
            reply = "OK\n";
            System.out.println("--> " + reply);
            send(reply.getBytes());
          } else if ("ATH1".equals(cmd)) {
            reply = "OK\n";
            System.out.println("--> " + reply);
            send(reply.getBytes());
            headersEnabled = true;
          } else if ("ATDPN".equals(cmd)) {
            // Protocol number, or 0 while not connected
            if (remote == null || !remote.isConnected()) {
              // 0 here and AUTO below are the replies while no remote is bound or it reports not
              // connected.
              reply = "0\n";
            } else {
              // Reports whatever protocol number the remote gives.
              reply = remote.getProtocolNumber() + "\n";
            }
            System.out.println("--> " + reply);
            send(reply.getBytes());
          } else if ("ATDP".equals(cmd)) {
            // Protocol description, or AUTO while not connected
            if (remote == null || !remote.isConnected()) {
              reply = "AUTO\n";
            } else {
              reply = remote.getProtocolName() + "\n";
            }
            System.out.println("--> " + reply);
            send(reply.getBytes());
          } else if ("ATI".equals(cmd)) {
            reply = "Torque OBD2 Repeater\n";
            System.out.println("--> " + reply);
            send(reply.getBytes());
          } else if ("ATZ".equals(cmd)) {
            // versionName comes from package info in onCreate and stays empty if that lookup
            // failed.
            reply = "Torque OBD2 Service v" + versionName + "\n";
            System.out.println("--> " + reply);
            send(reply.getBytes());
          } else {
            // Default is to simply reply OK
            reply = "OK\n";
            System.out.println("--> " + reply);
            send(reply.getBytes());
          }
        }
        // The prompt is sent without a newline.
        System.out.println("--> " + ">");
        send(">".getBytes());
      } catch (DeadObjectException e) {
        // Clearing the shared field makes every client thread start rebinding on its next loop.
        remote = null;
        throw new IOException("DeadObjectException happened");
      } catch (RemoteException e) {
        e.printStackTrace();
        throw new IOException("RemoteException happened");
      }
    }

    /**
     * A RemoteException from isConnected ends the wait early and is only logged, so the caller
     * goes on to request PIDs.
     */
    private void waitForReady() {
      try {
        while (remote == null || !remote.isConnected()) {
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
            // Let it wake up and carry on
          }
        }
      } catch (RemoteException e) {
        try {
          Log.e("BTServer",e.getMessage(),e);
        } catch (Throwable e1) {
        }
      }
    }

    /**
     * Flushes on each call so every reply leaves at once; write failures are logged and swallowed,
     * so a dead socket shows up only on the next read.
     */
    private void send(byte[] bytes) {
      try {
        outputStream.write(bytes);
        outputStream.flush();
      } catch (IOException e) {
        Log.e(serviceName, "Exception during write", e);
      }
    }

  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients can't bind to this service; it runs only when started.
    return null;
  }

  @Override
  public void onCreate() {
    try {
      try {
        versionName =
            getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      } catch (Throwable e) {
        try {
          Log.e("BTServer", e.getMessage(), e);
        } catch (Throwable e1) {
        }
      }

      appContext = getApplicationContext();
      notificationManager =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      try {
        // Reflective lookups; if either method is missing, both fields are set to null.
        startForegroundMethod =
            getClass().getMethod("startForeground", startForegroundSignature);
        stopForegroundMethod =
            getClass().getMethod("stopForeground", stopForegroundSignature);
      } catch (NoSuchMethodException e) {
        startForegroundMethod = stopForegroundMethod = null;
        try {
          Log.e("BTServer", e.getMessage(), e);
        } catch (Throwable e1) {
        }
      }
      // Opening the server socket may wait for Bluetooth, so it is done off the main thread.
      new Thread() {
        @Override
        public void run() {
          startListening();
        }
      }.start();
    } catch (Throwable e) {
      try {
        Log.e("BTServer", e.getMessage(), e);
      } catch (Throwable e1) {
      }
      // Failures are logged rather than rethrown so onCreate still returns.
      Log.d("Torque", "Unknown exception in service when starting, not " +
        "aborting startup to avoid loop");
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startid) {

    // Sticky: the system may recreate the service after killing it, running onCreate again and so
    // reopening the listener.
    return Service.START_STICKY;

  }


  @Override
  public void onDestroy() {
    // Set first so the listen and accept loops stop once their blocking calls return.
    destroyed = true;
    try {
      serverSocket.close();
    } catch (Throwable e) {
    }
    try {
      // unbindService throws if nothing was bound; that is ignored here.
      unbindService(connection);
    } catch (Throwable e) {
    }
    remote = null;
    super.onDestroy();
  }

  @Override
  public boolean stopService(Intent name) {

    return super.stopService(name);
  }

}
