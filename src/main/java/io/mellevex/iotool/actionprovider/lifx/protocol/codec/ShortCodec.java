/*
 * Reads and writes one unsigned byte, held as an Integer so 0 to 255 fits.
 */
package io.mellevex.iotool.actionprovider.lifx.protocol.codec;

import java.nio.ByteBuffer;

/**
 * Unsigned 8-bit field, 0 to 255.
 */
public class ShortCodec implements Codec<Integer> {

  @Override
  public Integer decode(ByteBuffer buffer) {
    return buffer.get() & 0xFF;
  }

  @Override
  public ByteBuffer encode(Integer value) {
    // The cast keeps the low 8 bits, so 256 encodes as 0; the wrapped buffer already sits at
    // position 0.
    return ByteBuffer.wrap(new byte[] {(byte) (int) value});
  }

  @Override
  public int length() {
    return 1;
  }

  /**
   * A single byte reads the same in either order, so there is nothing to change.
   */
  @Override
  public Codec<Integer> littleEndian() {
    return this;
  }
}
