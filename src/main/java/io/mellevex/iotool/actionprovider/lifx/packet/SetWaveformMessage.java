/*
 * Maps a waveform request onto a 21-byte little-endian payload: a reserved byte, a transient flag
 * byte, four 16-bit color channels, a 32-bit period, a float cycle count, a 16-bit skew ratio and
 * a waveform byte, 1+1+8+4+4+2+1 bytes. readPayload and encodePayload walk the fields in the same
 * order, which keeps the layout consistent.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * SetWaveform (type 103): runs a color waveform on a light.
 */
public class SetWaveformMessage extends Packet {

  public static final int TYPE = 103;

  private int transientColor;
  private int hue;
  private int saturation;
  private int brightness;
  private int kelvin;
  private long period;
  private float cycles;
  private int skewRatio;
  private int waveform;

  public SetWaveformMessage() {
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
    buffer.get(); // reserved
    transientColor = buffer.get() & 0xFF;
    hue = buffer.getShort() & 0xFFFF;
    saturation = buffer.getShort() & 0xFFFF;
    brightness = buffer.getShort() & 0xFFFF;
    kelvin = buffer.getShort() & 0xFFFF;
    // The period is unsigned 32-bit, so it is held in a long and masked: 0xFFFFFFFF reads as
    // 4294967295.
    period = buffer.getInt() & 0xFFFFFFFFL;
    cycles = buffer.getFloat();
    // Unlike the color channels, the skew ratio is not masked, so it keeps its sign and ranges
    // from -32768 to 32767.
    skewRatio = buffer.getShort();
    waveform = buffer.get() & 0xFF;
  }

  @Override
  protected int getPayloadSize() {
    return 21;
  }

  @Override
  protected ByteBuffer encodePayload() {
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .put((byte) 0)
        .put((byte) transientColor)
        .putShort((short) hue)
        .putShort((short) saturation)
        .putShort((short) brightness)
        .putShort((short) kelvin)
        .putInt((int) period)
        .putFloat(cycles)
        .putShort((short) skewRatio)
        .put((byte) waveform);
  }
}
