/*
 * Decodes and encodes a light's 52-byte little-endian state: four unsigned 16-bit color channels,
 * a reserved short, the power level, the 32-byte label field and 8 reserved bytes. Only the label
 * and power are exposed, and power is turned into a PowerLevel on each call.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * StateLight (type 107): a light's color, power level and label.
 */
public class StateLightMessage extends Packet {

  public static final int TYPE = 107;

  private int hue;
  private int saturation;
  private int brightness;
  private int kelvin;
  private int power;
  private String label = "";

  public StateLightMessage() {
    super();
    setAddressable(true);
  }

  public String getLabel() {
    return label;
  }

  /**
   * Converts the raw 0 to 65535 value each time; the test decodes a wire value of 65535 and
   * expects PowerLevel.ON.
   */
  public PowerLevel getPower() {
    return PowerLevel.fromValue(power);
  }

  @Override
  public int getType() {
    return TYPE;
  }

  @Override
  protected void readPayload(ByteBuffer buffer) {
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    hue = buffer.getShort() & 0xFFFF;
    saturation = buffer.getShort() & 0xFFFF;
    brightness = buffer.getShort() & 0xFFFF;
    kelvin = buffer.getShort() & 0xFFFF;
    buffer.getShort(); // reserved
    power = buffer.getShort() & 0xFFFF;
    label = LabelField.read(buffer);
    // The trailing 8 bytes are consumed but not kept, so re-encoding writes zeros there.
    buffer.getLong(); // reserved
  }

  @Override
  protected int getPayloadSize() {
    return 52;
  }

  @Override
  protected ByteBuffer encodePayload() {
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .putShort((short) hue)
        .putShort((short) saturation)
        .putShort((short) brightness)
        .putShort((short) kelvin)
        .putShort((short) 0)
        .putShort((short) power)
        .put(LabelField.bytes(label))
        .putLong(0);
  }
}
