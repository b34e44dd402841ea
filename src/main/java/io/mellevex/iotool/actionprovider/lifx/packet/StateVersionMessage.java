/*
 * Reads and writes three unsigned 32-bit values, vendor, product and version, as a 12-byte
 * little-endian payload.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * StateVersion (type 33): vendor, product and hardware version of a device.
 */
public class StateVersionMessage extends Packet {

  public static final int TYPE = 33;

  private long vendor;
  private long product;
  private long version;

  public StateVersionMessage() {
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
    // Each field is masked into a long, so a value with the top bit set, such as 0x80000000, reads
    // as 2147483648 instead of a negative number.
    vendor = buffer.getInt() & 0xFFFFFFFFL;
    product = buffer.getInt() & 0xFFFFFFFFL;
    version = buffer.getInt() & 0xFFFFFFFFL;
  }

  @Override
  protected int getPayloadSize() {
    return 12;
  }

  @Override
  protected ByteBuffer encodePayload() {
    // Casting back to int restores the same 32 bits.
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .putInt((int) vendor)
        .putInt((int) product)
        .putInt((int) version);
  }
}
