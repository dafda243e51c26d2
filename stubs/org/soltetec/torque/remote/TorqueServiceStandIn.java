// Stand-in for the diagnostics app's remote service (org.soltetec.torque/.remote.TorqueService),
// which cannot be had here: it answers the repeater from properties that the user writes.
package org.soltetec.torque.remote;

import bluetooth.obd.TorqueService;

import java.util.Properties;

public class TorqueServiceStandIn extends TorqueService.Stub {
  private final Properties answers;

  public TorqueServiceStandIn(Properties answers) {
    this.answers = answers;
  }

  /** The command's response lines, comma-separated under its key; none for a command with no key. */
  @Override
  public String[] requestPids(String command) {
    String lines = answers.getProperty(command);
    return lines == null ? new String[0] : lines.split(",");
  }

  @Override
  public int getProtocolNumber() {
    return Integer.parseInt(answers.getProperty("protocol", "0"));
  }

  @Override
  public boolean isConnected() {
    return Boolean.parseBoolean(answers.getProperty("connected"));
  }

  @Override
  public String getProtocolName() {
    return answers.getProperty("protocolName", "");
  }

  @Override
  public int getSensorCount() {
    return Integer.parseInt(answers.getProperty("sensors", "0"));
  }
}
