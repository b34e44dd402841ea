/*
 * Carries a 64-byte payload that is written and read verbatim, as the device echoes it back.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * EchoRequest (type 58): 64 bytes the device sends back unchanged.
 */
public class EchoRequestMessage extends Packet {

  public static final int TYPE = 58;

  /**
   * Starts as 64 zeros. readPayload overwrites all of it and needs 64 bytes remaining, or get
   * throws BufferUnderflowException.
   */
  private byte[] payload = new byte[64];

  public EchoRequestMessage() {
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
    buffer.get(payload);
  }

  @Override
  protected int getPayloadSize() {
    return 64;
  }

  @Override
  protected ByteBuffer encodePayload() {
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .put(payload);
  }
}
