/*
 * Carries a single 64-bit time value as an 8-byte little-endian payload; decoding and encoding use
 * the same order and width, so the value round-trips unchanged.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * SetTime (type 5): sets a device's clock, in nanoseconds since the epoch.
 */
public class SetTimeMessage extends Packet {

  public static final int TYPE = 5;

  private long time;

  public SetTimeMessage() {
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
    time = buffer.getLong();
  }

  @Override
  protected int getPayloadSize() {
    return 8;
  }

  @Override
  protected ByteBuffer encodePayload() {
    // The returned buffer is left with its position at the end, not rewound.
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(time);
  }
}
