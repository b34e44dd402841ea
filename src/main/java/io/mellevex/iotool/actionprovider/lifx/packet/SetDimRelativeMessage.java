/*
 * An addressed request whose 8-byte little-endian payload holds a signed 32-bit brightness change
 * and an unsigned 32-bit duration.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * SetDimRelative (type 105): changes a light's brightness by an amount over a duration in
 * milliseconds.
 */
public class SetDimRelativeMessage extends Packet {

  public static final int TYPE = 105;

  private int brightness;
  private long duration;

  public SetDimRelativeMessage() {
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
    // Kept signed: bytes FF FF FF FF read as -1 here, while the same bytes in the duration read as
    // 4294967295.
    brightness = buffer.getInt();
    duration = buffer.getInt() & 0xFFFFFFFFL;
  }

  @Override
  protected int getPayloadSize() {
    // 4 + 4 bytes.
    return 8;
  }

  @Override
  protected ByteBuffer encodePayload() {
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(brightness)
        .putInt((int) duration);
  }
}
