/*
 * Maps each packet type value to a factory that decodes that packet, held in a singleton created
 * on first use. The private constructor registers the known message classes. register wraps a
 * class in a GenericPacketFactory keyed by that class's type value and rejects classes with no
 * TYPE field. Lookups by type return the factory, or null when no class registered that value.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the registry of packet factories, keyed by packet type value.
 */
public class PacketRegistry {

  private static PacketRegistry instance;
  private final Map<Integer, PacketFactory<?>> factories;

  /**
   * Synchronized so that concurrent first calls create a single instance.
   */
  public static synchronized PacketRegistry getInstance() {
    if (instance == null) {
      instance = new PacketRegistry();
    }

    return instance;
  }

  private PacketRegistry() {
    factories = new HashMap<Integer, PacketFactory<?>>();

    // Every class registered here must expose a TYPE field; one that lacks it throws from
    // register, and getInstance then throws instead of returning a registry.
    register(AcknowledgementMessage.class);

    register(EchoRequestMessage.class);

    register(GetGroupMessage.class);
    register(GetHostFirmwareMessage.class);
    register(GetHostInfoMessage.class);
    register(GetInfoMessage.class);
    register(GetLabelMessage.class);
    register(GetLightPowerMessage.class);
    register(GetLightStateMessage.class);
    register(GetLocationMessage.class);
    register(GetMcuRailVoltageMessage.class);
    register(GetPowerMessage.class);
    register(GetResetSwitchMessage.class);
    register(GetServiceMessage.class);
    register(GetTagLabelsMessage.class);
    register(GetTagsMessage.class);
    register(GetTimeMessage.class);
    register(GetVersionMessage.class);
    register(GetWifiFirmwareMessage.class);
    register(EmptyPacket.class);
    register(SetColorMessage.class);

    register(SetDimAbsoluteMessage.class);
    register(SetDimRelativeMessage.class);
    register(SetLabelMessage.class);
    register(SetLightPowerMessage.class);
    register(SetPowerMessage.class);
    register(SetTagLabelsMessage.class);
    register(SetTagsMessage.class);
    register(SetTimeMessage.class);
    register(SetWaveformMessage.class);
    register(StateGroupMessage.class);
    register(StateHostFirmwareMessage.class);
    register(StateHostInfoMessage.class);
    register(StateInfoMessage.class);
    register(StateLabelMessage.class);
    register(StateLightMessage.class);
    register(StateLightPowerMessage.class);
    register(StateLocationMessage.class);
    register(StatePowerMessage.class);
    register(StateServiceMessage.class);
    register(StateTagLabelsMessage.class);
    register(StateTagsMessage.class);
    register(StateVersionMessage.class);
    register(StateWifiFirmwareMessage.class);

  }

  /**
   * Registers a new packet type to the registry.
   *
   * @param packetClass the type to register a registry entry for.
   */
  public final <T extends Packet> void register(Class<T> packetClass) {
    GenericPacketFactory<T> factory = new GenericPacketFactory(packetClass);
    if (factory.hasType()) {
      // Keyed by the type value; a later class with the same value replaces the earlier factory.
      factories.put(factory.getType(), factory);
    } else {
      throw new IllegalArgumentException("Unable to register generic packet with no TYPE field.");
    }
  }

  public PacketFactory<?> getFactory(int type) {
    // Returns null when no registered class has this type.
    return factories.get(type);
  }


  /**
   * Static shortcut that builds the registry on first use.
   */
  public static PacketFactory<?> lookup(int type) {
    return getInstance().getFactory(type);
  }
}
