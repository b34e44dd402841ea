/*
 * An addressed request with a 13-byte little-endian payload: one reserved zero byte, four unsigned
 * 16-bit colour values, then an unsigned 32-bit duration. The full constructor fills these for
 * sending.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * SetColor (type 102): sets a light's hue, saturation, brightness and kelvin over a duration in
 * milliseconds.
 */
public class SetColorMessage extends Packet {

  public static final int TYPE = 102;

  private int hue;
  private int saturation;
  private int brightness;
  private int kelvin;
  private long duration;

  public SetColorMessage() {
    super();
    setAddressable(true);
  }

  public SetColorMessage(int hue, int saturation, int brightness, int kelvin, long duration) {
    this();
    this.hue = hue;
    this.saturation = saturation;
    this.brightness = brightness;
    this.kelvin = kelvin;
    this.duration = duration;
  }

  @Override
  public int getType() {
    return TYPE;
  }

  @Override
  protected void readPayload(ByteBuffer buffer) {
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.get(); // reserved
    // Masking reads each short as unsigned: bytes FF FF give 65535, not -1.
    hue = buffer.getShort() & 0xFFFF;
    saturation = buffer.getShort() & 0xFFFF;
    brightness = buffer.getShort() & 0xFFFF;
    kelvin = buffer.getShort() & 0xFFFF;
    duration = buffer.getInt() & 0xFFFFFFFFL;
  }

  @Override
  protected int getPayloadSize() {
    // 1 reserved byte + 4 × 2 bytes + 4 bytes = 13 bytes.
    return 13;
  }

  @Override
  protected ByteBuffer encodePayload() {
    // Casting back to short keeps the low 16 bits, so 65535 is written as FF FF; the duration is
    // cast the same way and sends its low 32 bits.
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .put((byte) 0)
        .putShort((short) hue)
        .putShort((short) saturation)
        .putShort((short) brightness)
        .putShort((short) kelvin)
        .putInt((int) duration);
  }
}
