/*
 * Reads and writes a 20-byte little-endian payload: a 64-bit build value, 8 reserved bytes and an
 * unsigned 32-bit version, laid out like the host firmware state.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * StateWifiFirmware (type 19): build time and version of the wifi firmware.
 */
public class StateWifiFirmwareMessage extends Packet {

  public static final int TYPE = 19;

  private long build;
  private long version;

  public StateWifiFirmwareMessage() {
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
    build = buffer.getLong();
    buffer.getLong(); // reserved
    // Masked into a long so the 32-bit version never turns negative.
    version = buffer.getInt() & 0xFFFFFFFFL;
  }

  @Override
  protected int getPayloadSize() {
    return 20;
  }

  @Override
  protected ByteBuffer encodePayload() {
    // Reserved bytes always go out as zero.
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(build)
        .putLong(0)
        .putInt((int) version);
  }
}
