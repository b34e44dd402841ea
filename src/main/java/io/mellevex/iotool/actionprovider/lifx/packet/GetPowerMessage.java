/*
 * Defines type 20 and nothing else, with its empty payload handled by EmptyPacket.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * GetPower (type 20): asks a device for its power level; answered by StatePower. No payload.
 */
public class GetPowerMessage extends EmptyPacket {

  public static final int TYPE = 20;

  @Override
  public int getType() {
    return TYPE;
  }
}
