/*
 * An addressed request with response required. Its 8-byte payload is one little-endian long, which
 * is both read and written as tags.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * GetTagLabels (type 29): asks a device for the labels of the given tags; answered by
 * StateTagLabels.
 */
public class GetTagLabelsMessage extends Packet {

  public static final int TYPE = 29;

  /**
   * Defaults to 0, and nothing here sets it except readPayload, so a newly built message sends 0.
   */
  private long tags;

  public GetTagLabelsMessage() {
    super();
    setAddressable(true);
    setResponseRequired(true);
  }

  @Override
  public int getType() {
    return TYPE;
  }

  @Override
  protected void readPayload(ByteBuffer buffer) {
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    tags = buffer.getLong();
  }

  @Override
  protected int getPayloadSize() {
    return 8;
  }

  @Override
  protected ByteBuffer encodePayload() {
    return ByteBuffer.allocate(getPayloadSize()).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(tags);
  }
}
