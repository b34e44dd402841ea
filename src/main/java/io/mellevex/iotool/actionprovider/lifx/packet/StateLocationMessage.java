/*
 * Decodes and encodes a 56-byte little-endian payload: a 16-byte location id, the 32-byte label
 * field and an 8-byte update time, the same layout the group state uses.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * StateLocation (type 50): a device's 16-byte location id, its label and when it was last
 * updated.
 */
public class StateLocationMessage extends Packet {

  public static final int TYPE = 50;

  private byte[] location = new byte[16];
  private String label = "";
  private long updatedAt;

  public StateLocationMessage() {
    super();
    setAddressable(true);
  }

  /**
   * Shares the backing array, so changes made through the returned buffer reach this message.
   */
  public ByteBuffer getLocation() {
    return ByteBuffer.wrap(location);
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
    buffer.get(location);
    label = LabelField.read(buffer);
    updatedAt = buffer.getLong();
  }

  @Override
  protected int getPayloadSize() {
    return 56;
  }

  @Override
  protected ByteBuffer encodePayload() {
    // A fresh message sends 16 zero bytes as its location id.
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .put(location)
        .put(LabelField.bytes(label))
        .putLong(updatedAt);
  }
}
