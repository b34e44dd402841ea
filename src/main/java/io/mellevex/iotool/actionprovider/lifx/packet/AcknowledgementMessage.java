/*
 * Represents the answer with no payload that a device gives to a packet flagged ack required. It
 * is marked addressable, encodes to an empty payload and reads nothing back.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;

/**
 * Acknowledgement (type 45): a device's answer to a packet flagged ack required; no
 * payload.
 */
public class AcknowledgementMessage extends Packet {

  public static final int TYPE = 45;

  public AcknowledgementMessage() {
    super();
    setAddressable(true);
  }

  @Override
  public int getType() {
    return TYPE;
  }

  @Override
  protected void readPayload(ByteBuffer buffer) {
    // empty payload
  }

  @Override
  protected int getPayloadSize() {
    return 0;
  }

  @Override
  protected ByteBuffer encodePayload() {
    return ByteBuffer.allocate(getPayloadSize());
  }
}
