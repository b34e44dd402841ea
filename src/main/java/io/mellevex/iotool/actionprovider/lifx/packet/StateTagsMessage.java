/*
 * Carries a device's 64-bit tags mask as an 8-byte little-endian payload, with decode and encode
 * mirroring each other.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * StateTags (type 28): a device's tags bit field.
 */
public class StateTagsMessage extends Packet {

  public static final int TYPE = 28;

  private long tags;

  public StateTagsMessage() {
    super();
    setAddressable(true);
  }

  @Override
  public int getType() {
    return TYPE;
  }

  @Override
  protected void readPayload(ByteBuffer buffer) {
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    // All 64 bits go straight into a long; as a bit field it needs no unsigned masking.
    tags = buffer.getLong();
  }

  @Override
  protected int getPayloadSize() {
    return 8;
  }

  @Override
  protected ByteBuffer encodePayload() {
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(tags);
  }
}
