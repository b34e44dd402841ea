/*
 * A packet with no payload: serialize sends only the header, and the constructor flags it
 * addressable and response-required while leaving the tagged bit clear.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import com.google.gson.annotations.SerializedName;

import java.nio.ByteBuffer;

public class EmptyPacket extends Packet {

  @SerializedName("TYPE")
  public static final int TYPE = 0x0010;

  public EmptyPacket() {
    super();
    setTagged(false);
    setAddressable(true);
    setResponseRequired(true);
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
    // A zero-capacity buffer, so serialize appends nothing after the header.
    return ByteBuffer.allocate(this.getPayloadSize());
  }
}
