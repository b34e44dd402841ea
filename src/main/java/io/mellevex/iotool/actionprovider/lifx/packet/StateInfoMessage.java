/*
 * Reads and writes three 64-bit values, time, uptime and downtime, as a 24-byte little-endian
 * payload in that fixed order.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * StateInfo (type 35): device time, uptime and last downtime, in nanoseconds.
 */
public class StateInfoMessage extends Packet {

  public static final int TYPE = 35;

  private long time;
  private long uptime;
  private long downtime;

  public StateInfoMessage() {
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
    // These reads must stay in the same order as encodePayload, or the values swap places on a
    // round trip.
    time = buffer.getLong();
    uptime = buffer.getLong();
    downtime = buffer.getLong();
  }

  @Override
  protected int getPayloadSize() {
    // Three longs of 8 bytes each.
    return 24;
  }

  @Override
  protected ByteBuffer encodePayload() {
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(time)
        .putLong(uptime)
        .putLong(downtime);
  }
}
