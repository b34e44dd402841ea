/*
 * Decodes and encodes a 5-byte little-endian payload: one service byte followed by an unsigned
 * 32-bit port, both exposed through getters.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * StateService (type 3): a device's answer to GetService: service (1 = UDP) and the port to use.
 */
public class StateServiceMessage extends Packet {

  public static final int TYPE = 3;

  private int service;
  private long port;

  public StateServiceMessage() {
    super();
    setAddressable(true);
  }

  public int getService() {
    return service;
  }

  public long getPort() {
    return port;
  }

  @Override
  public int getType() {
    return TYPE;
  }

  @Override
  protected void readPayload(ByteBuffer buffer) {
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    service = buffer.get() & 0xFF;
    // The port is masked into a long so all 32 bits read as unsigned; the test sends 56700 and
    // reads it back.
    port = buffer.getInt() & 0xFFFFFFFFL;
  }

  @Override
  protected int getPayloadSize() {
    // One byte plus four.
    return 5;
  }

  @Override
  protected ByteBuffer encodePayload() {
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .put((byte) service)
        .putInt((int) port);
  }
}
