/*
 * Receives bind callbacks for the remote TorqueService and publishes the resulting interface in
 * RepeaterService's shared static remote field, which client threads check to decide whether to
 * bind again.
 */
package bluetooth.obd;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

final class TorqueServiceConnection implements ServiceConnection {
  private RepeaterService service;

  TorqueServiceConnection(RepeaterService service) {
    this.service = service;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // From here on every client thread sees a non-null remote.
    RepeaterService.remote = TorqueService.Stub.asInterface(service);
    try {
      if (RepeaterService.remote.getSensorCount() < 12)
      {
      	return;
      }
    } catch (RemoteException e) {
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // Clearing the field makes client threads bind again within about a second.
    RepeaterService.remote = null;
  }
}
