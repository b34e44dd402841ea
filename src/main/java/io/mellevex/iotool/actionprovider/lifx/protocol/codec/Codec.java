package io.mellevex.iotool.actionprovider.lifx.protocol.codec;

import java.nio.ByteBuffer;

/**
 * Reads and writes one fixed-width field of a packet.
 */
public interface Codec<T> {

  /**
   * Reads the value at the buffer's position and advances the position past it.
   */
  T decode(ByteBuffer buffer);

  /**
   * Returns a new buffer of length() bytes holding the value, rewound and ready to put.
   */
  ByteBuffer encode(T value);

  /**
   * Width of the field in bytes.
   */
  int length();

  /**
   * Makes this codec little-endian and returns it.
   */
  Codec<T> littleEndian();
}
