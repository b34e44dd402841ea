/*
 * Moves a Uuid's 8 bytes to and from a buffer unchanged; decode advances the position by 8.
 */
package io.mellevex.iotool.actionprovider.lifx.protocol.codec;

import java.nio.ByteBuffer;

/**
 * The 8-byte target id, copied byte for byte.
 */
public class UuidCodec implements Codec<Uuid> {

  @Override
  public Uuid decode(ByteBuffer buffer) {
    byte[] bytes = new byte[length()];
    buffer.get(bytes);
    return new Uuid(bytes);
  }

  @Override
  public ByteBuffer encode(Uuid value) {
    // toBytes returns a copy, so the encoded buffer does not share storage with the Uuid.
    return ByteBuffer.wrap(value.toBytes());
  }

  @Override
  public int length() {
    return 8;
  }

  /**
   * The id is a byte sequence, not a number, so there is nothing to change.
   */
  @Override
  public Codec<Uuid> littleEndian() {
    return this;
  }
}
