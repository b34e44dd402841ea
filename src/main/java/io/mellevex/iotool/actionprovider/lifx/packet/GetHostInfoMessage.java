/*
 * Only the type number, 12, is defined here; the header and empty payload come from EmptyPacket.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * GetHostInfo (type 12): asks a device for its host radio info; answered by
 * StateHostInfo. No payload.
 */
public class GetHostInfoMessage extends EmptyPacket {

  public static final int TYPE = 12;

  @Override
  public int getType() {
    return TYPE;
  }
}
