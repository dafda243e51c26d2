package bluetooth.obd;

/** The diagnostics app's remote service, as the repeater calls it. */
interface TorqueService {
  String[] listFilesIn(String command);
  int getVersionCode();
  boolean isConnected();
  String getVersionName();
  int getSensorCount();
}
