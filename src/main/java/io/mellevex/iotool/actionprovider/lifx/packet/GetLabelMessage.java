/*
 * A bare request distinguished by type 23; every other part of the packet is inherited from
 * EmptyPacket.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * GetLabel (type 23): asks a device for its label; answered by StateLabel. No payload.
 */
public class GetLabelMessage extends EmptyPacket {

  public static final int TYPE = 23;

  @Override
  public int getType() {
    return TYPE;
  }
}
