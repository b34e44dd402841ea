/*
 * Base for protocol packets: a fixed header described by an ordered table of codecs, plus a
 * payload that each subclass defines. serialize joins encodeHeader and encodePayload into one
 * buffer of getTotalSize bytes. unpack reads the header fields in the same codec order, then hands
 * the rest to readPayload. The constructor fills defaults through resetDefaults, and the setters
 * OR bits into protocol and flags, so a bit once set stays set.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import io.mellevex.iotool.actionprovider.lifx.protocol.codec.BytesCodec;
import io.mellevex.iotool.actionprovider.lifx.protocol.codec.Codec;
import io.mellevex.iotool.actionprovider.lifx.protocol.codec.IntCodec;
import io.mellevex.iotool.actionprovider.lifx.protocol.codec.LongCodec;
import io.mellevex.iotool.actionprovider.lifx.protocol.codec.ShortCodec;
import io.mellevex.iotool.actionprovider.lifx.protocol.codec.Uuid;
import io.mellevex.iotool.actionprovider.lifx.protocol.codec.UuidCodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Packet {

  public static final Codec<Integer> sizeCodec = new IntCodec().littleEndian();
  public static final Codec<Integer> protocolCodec = new IntCodec().littleEndian();
  public static final Codec<Long> timestampCodec = new LongCodec().littleEndian();
  public static final Codec<Uuid> targetCodec = new UuidCodec();
  public static final Codec<ByteBuffer> reserved6Codec = new BytesCodec(6);
  public static final Codec<Integer> flagsCodec = new ShortCodec();
  public static final Codec<Integer> sequenceCodec = new ShortCodec().littleEndian();
  public static final Codec<ByteBuffer> reserved8Codec = new BytesCodec(8);
  public static final Codec<Integer> typeCodec = new IntCodec().littleEndian();
  public static final Codec<ByteBuffer> reserved2Codec = new BytesCodec(2);

  /**
   * Wire order of the header fields; getHeaderSize sums these lengths, and readFields and
   * encodeHeader must visit the fields in this same order or every later field shifts.
   */
  public static final Codec<?>[] codecs = {
      sizeCodec,
      protocolCodec,
      timestampCodec,
      targetCodec,
      reserved6Codec,
      flagsCodec,
      sequenceCodec,
      reserved8Codec,
      typeCodec,
      reserved2Codec
  };

  protected int size;
  protected int protocol;
  protected long timestamp;
  protected Uuid target;
  protected ByteBuffer reserved6;
  protected int flags;
  protected int sequence;
  protected ByteBuffer reserved8;
  protected int packetType;
  protected ByteBuffer reserved2;
  protected long createdTime;

  public void setTagged(boolean tagged) {
    // ORs bit 13 into protocol; false leaves protocol unchanged rather than clearing the bit.
    protocol = protocol | ((tagged ? 1 : 0) << 13);
  }

  public void setAddressable(boolean addressable) {
    // Same pattern on bit 12.
    protocol = protocol | ((addressable ? 1 : 0) << 12);
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public Uuid getTarget() {
    return target;
  }

  /**
   * Targets the device whose id is the long's 8 bytes little-endian; 0 targets every device.
   */
  public void setTarget(long target) {
    this.target =
        new Uuid(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(target).array());
  }

  public void setAckRequired(boolean ackRequired) {
    // ORs bit 1 into flags; as with the other setters, false clears nothing.
    flags = flags | ((ackRequired ? 1 : 0) << 1);
  }

  public void setResponseRequired(boolean responseRequired) {
    // ORs bit 0 into flags.
    flags = flags | ((responseRequired ? 1 : 0) << 0);
  }

  public void setSequence(int sequence) {
    // Only values below 255 are stored; 300, for example, is ignored and the previous sequence
    // stays.
    if (sequence < 255) {
      this.sequence = sequence;
    }
  }

  /**
   * resetDefaults runs inside this constructor, before any subclass constructor body, so a
   * subclass getType must not rely on its own instance fields.
   */
  public Packet() {
    // set default values
    resetDefaults();

    // note time created
    createdTime = System.currentTimeMillis();
  }

  protected void readFields(ByteBuffer buffer) {
    // read in header fields
    this.size = sizeCodec.decode(buffer);
    this.protocol = protocolCodec.decode(buffer);
    this.timestamp = timestampCodec.decode(buffer);
    this.target = targetCodec.decode(buffer);
    this.reserved6 = reserved6Codec.decode(buffer);
    this.flags = flagsCodec.decode(buffer);
    this.sequence = sequenceCodec.decode(buffer);
    this.reserved8 = reserved8Codec.decode(buffer);
    this.packetType = typeCodec.decode(buffer);
    this.reserved2 = reserved2Codec.decode(buffer);
  }

  protected int getHeaderSize() {
    int size = 0;
    for (Codec<?> codec : codecs) {
      size += codec.length();
    }

    return size;
  }

  protected ByteBuffer encodeHeader() {
    // Builds exactly getHeaderSize bytes: size comes from getTotalSize, the reserved fields are
    // written as fresh zero-filled buffers rather than the stored ones, and type comes from
    // getType, not packetType. The buffer is returned with its position at the end.
    return ByteBuffer.allocate(this.getHeaderSize())
        .put(sizeCodec.encode(this.getTotalSize()))
        .put(protocolCodec.encode(protocol))
        .put(timestampCodec.encode(timestamp))
        .put(targetCodec.encode(target))
        .put(ByteBuffer.allocate(reserved6Codec.length()))
        .put(flagsCodec.encode(flags))
        .put(sequenceCodec.encode(sequence))
        .put(ByteBuffer.allocate(reserved8Codec.length()))
        .put(typeCodec.encode(getType()))
        .put(ByteBuffer.allocate(reserved2Codec.length()));
  }

  protected void resetDefaults() {
    this.size = 0;
    this.protocol = 0x400;
    this.target = new Uuid();
    this.sequence = 0;
    this.packetType = this.getType();
  }

  public void unpack(ByteBuffer buffer) {
    ((Buffer) buffer).rewind();
    readFields(buffer);
    readPayload(buffer);
  }

  public ByteBuffer serialize() {
    ByteBuffer head = this.encodeHeader();
    ((Buffer) head).rewind();
    ByteBuffer payload = this.encodePayload();
    ((Buffer) payload).rewind();

    ByteBuffer packet = ByteBuffer.allocate(this.getTotalSize());
    packet.put(head);
    packet.put(payload);
    ((Buffer) packet).rewind();
    return packet;
  }

  public int getTotalSize() {
    return getHeaderSize() + getPayloadSize();
  }

  /**
   * Gets the payload size of this packet.
   */
  protected abstract int getPayloadSize();

  /**
   * Reads the payload for this packet from the provided buffer.
   */
  protected abstract void readPayload(ByteBuffer buffer);

  /**
   * Creates a buffer containing this packet's payload data and returns it.
   */
  protected abstract ByteBuffer encodePayload();

  /**
   * Gets the type value for this packet.
   */
  public abstract int getType();
}
