package bluetooth.obd;

/** The diagnostics app's remote service, as the repeater calls it. */
interface TorqueService {
  String[] requestPids(String command);
  int getProtocolNumber();
  boolean isConnected();
  String getProtocolName();
  int getSensorCount();
}
