/*
 * The discovery broadcast: tagged in its constructor and otherwise an empty packet of type 2,
 * which LightRegistry sends to the broadcast address every second.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * GetService (type 2): broadcast by discovery; each device answers StateService.
 * Tagged, as it goes to every device. No payload.
 */
public class GetServiceMessage extends EmptyPacket {

  public static final int TYPE = 2;

  public GetServiceMessage() {
    super();
    setTagged(true);
  }

  @Override
  public int getType() {
    return TYPE;
  }
}
