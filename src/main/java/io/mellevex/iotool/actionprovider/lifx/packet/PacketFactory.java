/*
 * Decodes a buffer into a packet of type T for the registry.
 */
package io.mellevex.iotool.actionprovider.lifx.packet;

import java.nio.ByteBuffer;

public interface PacketFactory<T extends Packet> {
	
	public T decode(ByteBuffer buffer);

}
