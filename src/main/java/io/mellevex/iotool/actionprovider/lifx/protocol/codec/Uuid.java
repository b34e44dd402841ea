/*
 * Wraps an 8-byte target id, copying on the way in and out, and compares by content so equal ids
 * match as map keys.
 */
package io.mellevex.iotool.actionprovider.lifx.protocol.codec;

import java.util.Arrays;

/**
 * The 8-byte target of a packet: the device MAC in the first 6 bytes, then 2 zero bytes. All zero
 * addresses every device.
 */
public class Uuid {

  private final byte[] bytes;

  public Uuid() {
    this(new byte[8]);
  }

  public Uuid(byte[] bytes) {
    // copyOf pads a shorter array with zeros and cuts a longer one, so the id is always 8 bytes.
    this.bytes = Arrays.copyOf(bytes, 8);
  }

  public byte[] toBytes() {
    return Arrays.copyOf(bytes, 8);
  }

  /**
   * The MAC as upper-case hex pairs joined by ':', e.g. "D0:73:D5:00:00:01".
   */
  public String asString() {
    StringBuilder text = new StringBuilder();
    // Only the first 6 bytes are printed; the last 2 are left out.
    for (int i = 0; i < 6; i++) {
      if (i > 0) {
        text.append(':');
      }
      text.append(String.format("%02X", bytes[i] & 0xFF));
    }
    return text.toString();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Uuid && Arrays.equals(bytes, ((Uuid) other).bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }
}
