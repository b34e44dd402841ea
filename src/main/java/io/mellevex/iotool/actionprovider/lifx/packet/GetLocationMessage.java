/*
 * Sent by LightRegistry until a light's location is known; only type 48 is defined here.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * GetLocation (type 48): asks a device for its location; answered by StateLocation. No payload.
 */
public class GetLocationMessage extends EmptyPacket {

  public static final int TYPE = 48;

  @Override
  public int getType() {
    return TYPE;
  }
}
