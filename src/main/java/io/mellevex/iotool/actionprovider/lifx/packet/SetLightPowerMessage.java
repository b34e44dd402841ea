/*
 * An addressed request with a 6-byte little-endian payload: an unsigned 16-bit level taken from a
 * PowerLevel, then an unsigned 32-bit duration set separately through setDuration.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * SetLightPower (type 117): switches a light on (65535) or off (0) over a duration in
 * milliseconds.
 */
public class SetLightPowerMessage extends Packet {

  public static final int TYPE = 117;

  private int level;
  /**
   * Stays zero unless setDuration is called, so by default a duration of 0 ms is sent.
   */
  private long duration;

  public SetLightPowerMessage() {
    super();
    setAddressable(true);
  }

  public SetLightPowerMessage(PowerLevel level) {
    this();
    this.level = level.getValue();
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  @Override
  public int getType() {
    return TYPE;
  }

  @Override
  protected void readPayload(ByteBuffer buffer) {
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    // Masked to read unsigned: FF FF gives 65535, the on level.
    level = buffer.getShort() & 0xFFFF;
    duration = buffer.getInt() & 0xFFFFFFFFL;
  }

  @Override
  protected int getPayloadSize() {
    return 6;
  }

  @Override
  protected ByteBuffer encodePayload() {
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .putShort((short) level)
        .putInt((int) duration);
  }
}
