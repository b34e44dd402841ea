/*
 * Packets built in code are serialized and checked at fixed little-endian offsets. Device replies
 * are built by header() plus a payload and decoded by the type at offset 32, and round trips
 * require serialize after decode to give back the exact bytes.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

/**
 * Wire layout of packets against the LIFX LAN protocol, and decoding through PacketRegistry.
 */
public class PacketTest {

  private static final byte[] MAC = {(byte) 0xD0, 0x73, (byte) 0xD5, 0, 0, 1, 0, 0};

  private static ByteBuffer le(byte[] bytes) {
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }

  /** A device's packet as sent: header with source 42, sequence 9, then room for the payload. */
  private static ByteBuffer header(int type, int payloadSize) {
    // 36 header bytes plus the payload; the first short is that total, e.g. 88 for a 52-byte
    // StateLight payload.
    ByteBuffer b = le(new byte[36 + payloadSize]);
    b.putShort((short) (36 + payloadSize)).putShort((short) 0x1400).putInt(42).put(MAC);
    b.position(23);
    b.put((byte) 9).position(32);
    // Type at offset 32 and a zero short at 34, leaving the position at 36, where the caller
    // writes the payload.
    return b.putShort((short) type).putShort((short) 0);
  }

  private static byte[] label(String text) {
    // UTF-8 bytes zero padded to the 32-byte label field; longer text is cut at 32 bytes.
    return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), 32);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Packet> T decode(ByteBuffer b) {
    // The absolute get reads the type without moving the position the caller left, and the mask
    // makes it unsigned.
    return (T) PacketRegistry.lookup(b.getShort(32) & 0xFFFF).decode(b);
  }

  @Test
  public void serializesHeaderAndPayload() {
    SetColorMessage color = new SetColorMessage(21845, 65535, 32767, 3500, 1000L);
    color.setTimestamp(0x12345678L);
    color.setSequence(7);
    color.setResponseRequired(true);
    ByteBuffer b = le(color.serialize().array());
    // 36 header bytes plus a 13-byte payload: a zero byte at 36, four 16-bit channels from 37 to
    // 44 and the duration int at 45.
    assertEquals(49, b.capacity());
    assertEquals(49, b.getShort(0));
    assertEquals(0x1400, b.getShort(2));
    assertEquals(0x12345678, b.getInt(4));
    assertEquals(0L, b.getLong(8));
    // Response required gives 1 at offset 22; in the second packet ack required alone gives 2.
    assertEquals(1, b.get(22));
    assertEquals(7, b.get(23));
    assertEquals(102, b.getShort(32));
    assertEquals(0, b.get(36));
    assertEquals(21845, b.getShort(37) & 0xFFFF);
    assertEquals(65535, b.getShort(39) & 0xFFFF);
    assertEquals(32767, b.getShort(41) & 0xFFFF);
    assertEquals(3500, b.getShort(43));
    assertEquals(1000, b.getInt(45));

    SetLightPowerMessage power = new SetLightPowerMessage(PowerLevel.ON);
    power.setDuration(2000L);
    // A little-endian long whose low 6 bytes are D0 73 D5 00 00 01, so the target bytes equal MAC.
    power.setTarget(0x010000D573D0L);
    power.setTagged(true);
    power.setAckRequired(true);
    b = le(power.serialize().array());
    // 36 plus 6: the level short at 36 and the duration int at 38.
    assertEquals(42, b.capacity());
    assertEquals(42, b.getShort(0));
    assertEquals(0x3400, b.getShort(2));
    assertArrayEquals(MAC, Arrays.copyOfRange(b.array(), 8, 16));
    assertEquals("D0:73:D5:00:00:01", power.getTarget().asString());
    assertEquals(2, b.get(22));
    assertEquals(117, b.getShort(32));
    assertEquals(65535, b.getShort(36) & 0xFFFF);
    assertEquals(2000, b.getInt(38));
  }

  @Test
  public void decodesStateMessages() {
    ByteBuffer b = header(StateLightMessage.TYPE, 52);
    // Writes 44 of the 52 payload bytes; the reserved long at the end stays zero.
    b.putShort((short) 1).putShort((short) 2).putShort((short) 3).putShort((short) 3500)
        .putShort((short) 0).putShort((short) 65535).put(label("Kitchen"));
    StateLightMessage light = decode(b);
    // Expects the zero padding of the label field to be dropped on read.
    assertEquals("Kitchen", light.getLabel());
    assertEquals(PowerLevel.ON, light.getPower());
    assertEquals("D0:73:D5:00:00:01", light.getTarget().asString());
    // The 42 that header() writes at offset 4 is read back as the timestamp.
    assertEquals(42L, light.getTimestamp());

    b = header(StateServiceMessage.TYPE, 5);
    b.put((byte) 1).putInt(56700);
    StateServiceMessage service = decode(b);
    assertEquals(1, service.getService());
    assertEquals(56700L, service.getPort());

    byte[] id = new byte[16];
    id[0] = (byte) 0xAB;
    id[15] = 0x01;
    b = header(StateGroupMessage.TYPE, 56);
    b.put(id).put(label("Upstairs")).putLong(7L);
    StateGroupMessage group = decode(b);
    assertArrayEquals(id, group.getGroup().array());
    assertEquals("Upstairs", group.getLabel());
  }

  @Test
  public void registryKnowsEveryTypeAndRoundTrips() {
    assertNotNull(PacketRegistry.getInstance());
    int[] types = {2, 3, 4, 5, 7, 12, 13, 14, 15, 16, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
        29, 30, 31, 32, 33, 34, 35, 36, 45, 48, 50, 51, 53, 58, 101, 102, 103, 104, 105, 107, 116,
        117, 118};
    for (int type : types) {
      assertNotNull("type " + type, PacketRegistry.lookup(type));
    }
    assertNull(PacketRegistry.lookup(17));
    assertNull(PacketRegistry.lookup(999));

    byte[] sent = new SetPowerMessage(PowerLevel.ON).serialize().array();
    assertArrayEquals(sent, decode(le(sent)).serialize().array());

    ByteBuffer b = header(SetLabelMessage.TYPE, 32);
    b.put(label("Desk lamp"));
    // Passes only if decode keeps every header field, including source 42, the target and sequence
    // 9.
    assertArrayEquals(b.array(), decode(b).serialize().array());
  }
}
