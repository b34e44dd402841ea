/*
 * Carries a 64-bit tags mask and a label as a 40-byte little-endian payload: 8 bytes of tags, then
 * the 32-byte label field that LabelField reads and writes.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * SetTagLabels (type 30): sets the label of the given tags.
 */
public class SetTagLabelsMessage extends Packet {

  public static final int TYPE = 30;

  private long tags;
  private String label = "";

  public SetTagLabelsMessage() {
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
    tags = buffer.getLong();
    label = LabelField.read(buffer);
  }

  @Override
  protected int getPayloadSize() {
    // 8 bytes of tags plus 32 of label; this must match what encodePayload puts, because the
    // buffer is allocated at exactly this size.
    return 40;
  }

  @Override
  protected ByteBuffer encodePayload() {
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(tags)
        .put(LabelField.bytes(label));
  }
}
