/*
 * Holds only a label, carried as the whole 32-byte payload that LabelField reads and writes.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * StateLabel (type 25): a device's label.
 */
public class StateLabelMessage extends Packet {

  public static final int TYPE = 25;

  private String label = "";

  public StateLabelMessage() {
    super();
    setAddressable(true);
  }

  @Override
  public int getType() {
    return TYPE;
  }

  @Override
  protected void readPayload(ByteBuffer buffer) {
    // Setting the order does not affect the label bytes, but it does leave the caller's buffer
    // little-endian afterwards.
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    label = LabelField.read(buffer);
  }

  @Override
  protected int getPayloadSize() {
    return 32;
  }

  @Override
  protected ByteBuffer encodePayload() {
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .put(LabelField.bytes(label));
  }
}
