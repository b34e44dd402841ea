/*
 * Decodes and encodes a 56-byte little-endian payload: a 16-byte group id, the 32-byte label field
 * and an 8-byte update time, always in that order.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * StateGroup (type 53): a device's 16-byte group id, its label and when it was last updated.
 */
public class StateGroupMessage extends Packet {

  public static final int TYPE = 53;

  private byte[] group = new byte[16];
  private String label = "";
  private long updatedAt;

  public StateGroupMessage() {
    super();
    setAddressable(true);
  }

  /**
   * Wraps the live array instead of copying it, so writing through the returned buffer changes
   * this message's group id.
   */
  public ByteBuffer getGroup() {
    return ByteBuffer.wrap(group);
  }

  public String getLabel() {
    return label;
  }

  @Override
  public int getType() {
    return TYPE;
  }

  @Override
  protected void readPayload(ByteBuffer buffer) {
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    // Fills the existing 16-byte array, so exactly 16 bytes are consumed before the label is read.
    buffer.get(group);
    label = LabelField.read(buffer);
    updatedAt = buffer.getLong();
  }

  @Override
  protected int getPayloadSize() {
    return 56;
  }

  @Override
  protected ByteBuffer encodePayload() {
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .put(group)
        .put(LabelField.bytes(label))
        .putLong(updatedAt);
  }
}
