/*
 * A request with no body, defined solely by type 4; everything else is inherited.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * GetTime (type 4): asks a device for its clock. No payload.
 */
public class GetTimeMessage extends EmptyPacket {

  public static final int TYPE = 4;

  @Override
  public int getType() {
    return TYPE;
  }
}
