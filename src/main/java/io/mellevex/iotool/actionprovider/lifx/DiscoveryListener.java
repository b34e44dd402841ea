/*
 * Loops forever on the shared socket: reads one datagram at a time, looks up a decoder by the
 * header's type field and updates LightRegistry with what the answer says. A StateService for a
 * new or moved light registers it and triggers a full ask. Other State answers only update lights
 * already registered, so they are dropped until that light's StateService has arrived. A receive
 * error pauses the loop for one second, and an interrupt during that pause ends it.
 */
package io.mellevex.iotool.actionprovider.lifx;

import android.content.Context;
import android.util.Log;

import io.mellevex.iotool.actionprovider.lifx.packet.Packet;
import io.mellevex.iotool.actionprovider.lifx.packet.PacketFactory;
import io.mellevex.iotool.actionprovider.lifx.packet.PacketRegistry;
import io.mellevex.iotool.actionprovider.lifx.packet.StateGroupMessage;
import io.mellevex.iotool.actionprovider.lifx.packet.StateLightMessage;
import io.mellevex.iotool.actionprovider.lifx.packet.StateLocationMessage;
import io.mellevex.iotool.actionprovider.lifx.packet.StateServiceMessage;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Receives the answers to {@link LightRegistry}'s requests on the shared socket, for the life of
 * the process, and records them: StateService adds a light (and asks its state, group and
 * location), StateLight sets its label and power, StateGroup and StateLocation their ids and names.
 */
public class DiscoveryListener implements Runnable {

	public DiscoveryListener(Context context) {
	}

	@Override
	public void run() {
		while (true) {
			// A new buffer each round, so a decoded packet never shares bytes with the next
			// receive.
			byte[] data = new byte[1024];
			DatagramPacket datagram = new DatagramPacket(data, data.length);
			try {
				LightRegistry.socket().receive(datagram);
			} catch (Exception e) {
				Log.e(LightRegistry.TAG, e.toString());
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					return;
				}
				continue;
			}
			try {
				// Datagrams under 36 bytes, the LIFX header size, cannot hold the type field and
				// are skipped.
				if (datagram.getLength() < 36)
					continue;
				// The type is little-endian in bytes 32 and 33: 0x75 then 0x00 gives 117.
				PacketFactory<?> factory = PacketRegistry.lookup((data[32] & 0xFF) | (data[33] & 0xFF) << 8);
				if (factory != null)
					handle(factory.decode(ByteBuffer.wrap(data, 0, datagram.getLength())), datagram);
			} catch (Exception e) {
				// not a packet we can read; skip it
			}
		}
	}

	private void handle(Packet packet, DatagramPacket datagram) {
		if (packet instanceof StateServiceMessage) {
			StateServiceMessage service = (StateServiceMessage) packet;
			if (service.getService() != 1) // only the UDP service
				return;
			// Uses the device's IP with the port it reports in StateService, not the port the
			// datagram came from.
			InetSocketAddress address = new InetSocketAddress(datagram.getAddress(), (int) service.getPort());
			// put returns true only for a new light or a changed address, so the full ask is not
			// repeated for every answer to the periodic GetService broadcast.
			if (LightRegistry.put(packet.getTarget(), address))
				LightRegistry.ask(LightRegistry.get(packet.getTarget()), true);
			return;
		}
		LightRegistry.Light light = LightRegistry.get(packet.getTarget());
		// Answers from lights not yet registered are dropped.
		if (light == null)
			return;
		if (packet instanceof StateLightMessage) {
			light.label = ((StateLightMessage) packet).getLabel();
			light.power = ((StateLightMessage) packet).getPower();
		} else if (packet instanceof StateGroupMessage) {
			// Copied, so the stored id is a 16-byte buffer of its own, independent of the decoded
			// packet.
			light.groupId = copy16(((StateGroupMessage) packet).getGroup());
			light.group = ((StateGroupMessage) packet).getLabel();
			light.hasGroup = true;
		} else if (packet instanceof StateLocationMessage) {
			light.locationId = copy16(((StateLocationMessage) packet).getLocation());
			light.location = ((StateLocationMessage) packet).getLabel();
			light.hasLocation = true;
		}
	}

	/** A fresh buffer over exactly the 16 id bytes, as the receivers read its whole array. */
	private static ByteBuffer copy16(ByteBuffer id) {
		byte[] bytes = new byte[16];
		// duplicate leaves the packet's buffer position untouched, and rewind reads from index 0.
		// An id shorter than 16 bytes fills the front and leaves zeros: 8 bytes give the 8 id
		// bytes, then 8 zeros.
		ByteBuffer source = id.duplicate();
		source.rewind();
		source.get(bytes, 0, Math.min(16, source.remaining()));
		return ByteBuffer.wrap(bytes);
	}
}
