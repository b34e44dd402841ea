/*
 * Carries one unsigned 16-bit light power level as a 2-byte little-endian payload, decoded and
 * encoded symmetrically.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * StateLightPower (type 118): a light's power level, 0 off or 65535 on.
 */
public class StateLightPowerMessage extends Packet {

  public static final int TYPE = 118;

  private int level;

  public StateLightPowerMessage() {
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
    // Masking keeps the level in 0 to 65535, so 65535 is not read back as -1.
    level = buffer.getShort() & 0xFFFF;
  }

  @Override
  protected int getPayloadSize() {
    return 2;
  }

  @Override
  protected ByteBuffer encodePayload() {
    // A level above 65535 keeps only its low 16 bits when cast.
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .putShort((short) level);
  }
}
