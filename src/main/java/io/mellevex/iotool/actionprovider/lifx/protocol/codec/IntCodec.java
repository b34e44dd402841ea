/*
 * Reads and writes an unsigned 16-bit value, big-endian until littleEndian() switches this
 * instance for good.
 */
package io.mellevex.iotool.actionprovider.lifx.protocol.codec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Unsigned 16-bit field, 0 to 65535.
 */
public class IntCodec implements Codec<Integer> {

  /**
   * Mutable and shared by decode and encode, so once made little-endian, every later call on this
   * instance uses that order.
   */
  private ByteOrder order = ByteOrder.BIG_ENDIAN;

  @Override
  public Integer decode(ByteBuffer buffer) {
    byte[] bytes = new byte[length()];
    buffer.get(bytes);
    // For example, bytes 34 12 decode to 0x1234 when little-endian and to 0x3412 when big-endian.
    return ByteBuffer.wrap(bytes).order(order).getShort() & 0xFFFF;
  }

  @Override
  public ByteBuffer encode(Integer value) {
    ByteBuffer buffer = ByteBuffer.allocate(length()).order(order).putShort((short) (int) value);
    ((Buffer) buffer).rewind();
    return buffer;
  }

  @Override
  public int length() {
    return 2;
  }

  @Override
  public Codec<Integer> littleEndian() {
    order = ByteOrder.LITTLE_ENDIAN;
    return this;
  }
}
