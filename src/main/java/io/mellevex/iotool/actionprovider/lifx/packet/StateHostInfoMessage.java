/*
 * Reads and writes a 14-byte little-endian payload: a float signal, two unsigned 32-bit counters
 * and 2 reserved bytes.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * StateHostInfo (type 13): signal, bytes sent and bytes received of the host radio.
 */
public class StateHostInfoMessage extends Packet {

  public static final int TYPE = 13;

  private float signal;
  private long tx;
  private long rx;

  public StateHostInfoMessage() {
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
    signal = buffer.getFloat();
    // Both counters are masked into longs, so 0xFFFFFFFF reads as 4294967295 rather than -1.
    tx = buffer.getInt() & 0xFFFFFFFFL;
    rx = buffer.getInt() & 0xFFFFFFFFL;
    buffer.getShort(); // reserved
  }

  @Override
  protected int getPayloadSize() {
    // 4 + 4 + 4 + 2; the trailing reserved short counts toward the size, so it must still be
    // consumed on read and written on encode.
    return 14;
  }

  @Override
  protected ByteBuffer encodePayload() {
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .putFloat(signal)
        .putInt((int) tx)
        .putInt((int) rx)
        .putShort((short) 0);
  }
}
