/*
 * Builds decoders by reflection. hasType checks that the class declares a public static int TYPE,
 * getType reads its value, and decode makes a new instance and lets it unpack the buffer.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;

/**
 * Factory for any packet class with a public static int TYPE and a public no-arg constructor.
 */
public class GenericPacketFactory<T extends Packet> implements PacketFactory<T> {

  private final Class<T> type;

  public GenericPacketFactory(Class<T> type) {
    this.type = type;
  }

  public boolean hasType() {
    try {
      // getField sees only public fields, inherited ones included, so a TYPE that is not public
      // makes this false.
      Field field = type.getField("TYPE");
      return Modifier.isStatic(field.getModifiers()) && field.getType() == int.class;
    } catch (NoSuchFieldException e) {
      return false;
    }
  }

  public int getType() {
    try {
      return type.getField("TYPE").getInt(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public T decode(ByteBuffer buffer) {
    T packet;
    try {
      packet = type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    packet.unpack(buffer);
    return packet;
  }
}
