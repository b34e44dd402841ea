/*
 * Carries one unsigned 16-bit power level as a 2-byte little-endian payload; readPayload and
 * encodePayload mirror each other, so a decoded message re-encodes to the same bytes.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * SetPower (type 21): switches a device on (65535) or off (0).
 */
public class SetPowerMessage extends Packet {

  public static final int TYPE = 21;

  private int level;

  public SetPowerMessage() {
    super();
    setAddressable(true);
  }

  public SetPowerMessage(PowerLevel level) {
    this();
    this.level = level.getValue();
  }

  @Override
  public int getType() {
    return TYPE;
  }

  @Override
  protected void readPayload(ByteBuffer buffer) {
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    // Masking keeps the level in 0 to 65535, so FF FF reads as 65535, not -1.
    level = buffer.getShort() & 0xFFFF;
  }

  @Override
  protected int getPayloadSize() {
    return 2;
  }

  @Override
  protected ByteBuffer encodePayload() {
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .putShort((short) level);
  }
}
