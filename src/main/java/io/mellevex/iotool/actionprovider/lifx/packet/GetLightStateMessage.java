/*
 * Sent to each known light on every LightRegistry round; it defines only type 101 and inherits
 * everything else.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * GetLightState (type 101): asks a light for its color, power and label; answered by
 * StateLight. No payload.
 */
public class GetLightStateMessage extends EmptyPacket {

  public static final int TYPE = 101;

  @Override
  public int getType() {
    return TYPE;
  }
}
