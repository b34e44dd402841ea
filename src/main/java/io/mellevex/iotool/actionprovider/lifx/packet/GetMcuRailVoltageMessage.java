/*
 * A request with no body whose only own member is type 36; its encoding comes from EmptyPacket.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * GetMcuRailVoltage (type 36): asks a device for its MCU rail voltage. No payload.
 */
public class GetMcuRailVoltageMessage extends EmptyPacket {

  public static final int TYPE = 36;

  @Override
  public int getType() {
    return TYPE;
  }
}
