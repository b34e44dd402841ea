/*
 * Type 18 is its only own member; handling of the empty payload is inherited from EmptyPacket.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * GetWifiFirmware (type 18): asks a device for its wifi firmware; answered by
 * StateWifiFirmware. No payload.
 */
public class GetWifiFirmwareMessage extends EmptyPacket {

  public static final int TYPE = 18;

  @Override
  public int getType() {
    return TYPE;
  }
}
