/*
 * Reads and writes the fixed 32-byte text field that SetLabel carries.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The protocol's 32-byte string field: UTF-8, zero-padded.
 */
final class LabelField {

  static final int LENGTH = 32;

  private LabelField() {
  }

  /** Reads the field and gives its text up to the first zero byte. */
  static String read(ByteBuffer buffer) {
    byte[] bytes = new byte[LENGTH];
    buffer.get(bytes);
    // Stops at the first zero byte: 32 non-zero bytes give all 32, and a leading zero gives an
    // empty string.
    int end = 0;
    while (end < bytes.length && bytes[end] != 0) {
      end++;
    }
    return new String(bytes, 0, end, StandardCharsets.UTF_8);
  }

  /** The field's bytes for the text, cut or zero-padded to 32. */
  static byte[] bytes(String label) {
    // copyOf pads a short label with zeros and cuts a long one at byte 32, which can split a
    // multi-byte character.
    return Arrays.copyOf(label.getBytes(StandardCharsets.UTF_8), LENGTH);
  }
}
