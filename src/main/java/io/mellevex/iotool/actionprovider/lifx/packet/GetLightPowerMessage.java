/*
 * Defines only type 116; the request has no body, so EmptyPacket handles its encoding and
 * decoding.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * GetLightPower (type 116): asks a light for its power level; answered by
 * StateLightPower. No payload.
 */
public class GetLightPowerMessage extends EmptyPacket {

  public static final int TYPE = 116;

  @Override
  public int getType() {
    return TYPE;
  }
}
