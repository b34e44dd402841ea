/*
 * Only type 26 is defined; EmptyPacket supplies the rest of this request with no body.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

/**
 * GetTags (type 26): asks a device for its tags; answered by StateTags. No payload.
 */
public class GetTagsMessage extends EmptyPacket {

  public static final int TYPE = 26;

  @Override
  public int getType() {
    return TYPE;
  }
}
