/*
 * An addressed request carrying a 6-byte little-endian payload: a 16-bit brightness followed by a
 * 32-bit duration.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * SetDimAbsolute (type 104): sets a light's brightness over a duration in milliseconds.
 */
public class SetDimAbsoluteMessage extends Packet {

  public static final int TYPE = 104;

  private int brightness;
  private long duration;

  public SetDimAbsoluteMessage() {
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
    // Read signed, unlike the duration, so bytes FF FF come back as -1 rather than 65535.
    brightness = buffer.getShort();
    duration = buffer.getInt() & 0xFFFFFFFFL;
  }

  @Override
  protected int getPayloadSize() {
    // 2 bytes of brightness + 4 bytes of duration.
    return 6;
  }

  @Override
  protected ByteBuffer encodePayload() {
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .putShort((short) brightness)
        .putInt((int) duration);
  }
}
