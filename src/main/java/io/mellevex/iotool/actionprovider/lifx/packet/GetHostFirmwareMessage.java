/*
 * Inherits all encoding from EmptyPacket and differs from the other Get requests only in its type
 * number, 14.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * GetHostFirmware (type 14): asks a device for its host firmware; answered by
 * StateHostFirmware. No payload.
 */
public class GetHostFirmwareMessage extends EmptyPacket {

  public static final int TYPE = 14;

  @Override
  public int getType() {
    return TYPE;
  }
}
