/*
 * A request with no payload, identified only by type 51; DiscoveryListener records the StateGroup
 * reply.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * GetGroup (type 51): asks a device for its group; answered by StateGroup. No payload.
 */
public class GetGroupMessage extends EmptyPacket {

  public static final int TYPE = 51;

  @Override
  public int getType() {
    return TYPE;
  }
}
