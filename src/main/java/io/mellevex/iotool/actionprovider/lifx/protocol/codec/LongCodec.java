/*
 * Reads and writes an unsigned 32-bit value, big-endian until littleEndian() switches this
 * instance for good.
 */
package io.mellevex.iotool.actionprovider.lifx.protocol.codec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Unsigned 32-bit field, 0 to 4294967295.
 */
public class LongCodec implements Codec<Long> {

  private ByteOrder order = ByteOrder.BIG_ENDIAN;

  @Override
  public Long decode(ByteBuffer buffer) {
    byte[] bytes = new byte[length()];
    buffer.get(bytes);
    // Masking into a long keeps values above 2147483647 positive; FF FF FF FF reads as 4294967295.
    return ByteBuffer.wrap(bytes).order(order).getInt() & 0xFFFFFFFFL;
  }

  @Override
  public ByteBuffer encode(Long value) {
    // Only the low 32 bits are written, so 4294967296 would encode as zero.
    ByteBuffer buffer = ByteBuffer.allocate(length()).order(order).putInt((int) (long) value);
    ((Buffer) buffer).rewind();
    return buffer;
  }

  @Override
  public int length() {
    return 4;
  }

  @Override
  public Codec<Long> littleEndian() {
    order = ByteOrder.LITTLE_ENDIAN;
    return this;
  }
}
