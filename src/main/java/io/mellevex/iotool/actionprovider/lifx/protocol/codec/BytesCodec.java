/*
 * Reads and writes a raw byte field of fixed length with no byte-order handling; decode and encode
 * each return a fresh array wrapped in a buffer at position 0.
 */
package io.mellevex.iotool.actionprovider.lifx.protocol.codec;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Raw field of a fixed number of bytes, copied as they are.
 */
public class BytesCodec implements Codec<ByteBuffer> {

  private final int length;

  public BytesCodec(int length) {
    this.length = length;
  }

  @Override
  public ByteBuffer decode(ByteBuffer buffer) {
    byte[] bytes = new byte[length];
    buffer.get(bytes);
    return ByteBuffer.wrap(bytes);
  }

  /**
   * Copies the value from its start; a shorter value is zero padded, a longer one cut.
   */
  @Override
  public ByteBuffer encode(ByteBuffer value) {
    byte[] bytes = new byte[length];
    // Working on a duplicate leaves the caller's own position untouched.
    ByteBuffer source = value.duplicate();
    ((Buffer) source).rewind();
    // For example, with length 16 and a 6-byte value, 6 bytes are copied and the other 10 stay
    // zero.
    source.get(bytes, 0, Math.min(length, source.remaining()));
    return ByteBuffer.wrap(bytes);
  }

  @Override
  public int length() {
    return length;
  }

  /**
   * Raw bytes have no byte order, so there is nothing to change.
   */
  @Override
  public Codec<ByteBuffer> littleEndian() {
    return this;
  }
}
