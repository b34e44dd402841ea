/*
 * Defines nothing but type 34, so it serializes through EmptyPacket with no payload.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * GetInfo (type 34): asks a device for its time and uptime; answered by StateInfo. No payload.
 */
public class GetInfoMessage extends EmptyPacket {

  public static final int TYPE = 34;

  @Override
  public int getType() {
    return TYPE;
  }
}
