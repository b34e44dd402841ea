/*
 * Keeps a process-wide map of lights by device id and sends every request through one static,
 * broadcast-enabled socket; DiscoveryListener reads the replies and feeds them back through put
 * and get. run loops once a second: it broadcasts GetService to the network's broadcast address
 * and asks each known light its state. send stamps each packet with the fixed source and the next
 * sequence number under the class lock, which socket() shares. Light fields are volatile because
 * the listener thread writes them while other threads read them.
 */
package io.mellevex.iotool.actionprovider.lifx;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import io.mellevex.iotool.actionprovider.lifx.packet.GetGroupMessage;
import io.mellevex.iotool.actionprovider.lifx.packet.GetLightStateMessage;
import io.mellevex.iotool.actionprovider.lifx.packet.GetLocationMessage;
import io.mellevex.iotool.actionprovider.lifx.packet.GetServiceMessage;
import io.mellevex.iotool.actionprovider.lifx.packet.Packet;
import io.mellevex.iotool.actionprovider.lifx.packet.PowerLevel;
import io.mellevex.iotool.actionprovider.lifx.protocol.codec.Uuid;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The LIFX lights found on the local network, keyed by device id. As a Runnable it runs for the
 * life of the process: every ~1000 ms it broadcasts GetService on the Wi-Fi network (port 56700)
 * and asks every known light its state, so labels and power stay current. Answers arrive on the
 * shared socket and are read by {@link DiscoveryListener}.
 */
public class LightRegistry implements Runnable {

	static final String TAG = "LIFX";
	static final int PORT = 56700;
	/** Header source field; non-zero, so devices answer to the sender instead of broadcasting. */
	private static final long SOURCE = 0x10F7C0DEL;

	/**
	 * Guarded by locking on the map itself. Insertion order is kept, so getLights lists lights in
	 * discovery order.
	 */
	private static final Map<Uuid, Light> lights = new LinkedHashMap<>();
	private static DatagramSocket socket;
	/**
	 * Shared by all senders and touched only under the class lock.
	 */
	private static int sequence = 0;

	private final Context context;

	public LightRegistry(Context context) {
		this.context = context;
	}

	/** A snapshot of the known lights, as {@link Light} objects. */
	public static Object[] getLights() {
		synchronized (lights) {
			// Copied under the lock, so callers such as run can iterate and send without holding
			// it.
			return lights.values().toArray();
		}
	}

	static Light get(Uuid id) {
		synchronized (lights) {
			return lights.get(id);
		}
	}

	/** Adds the light, or moves it to a new address; returns false if already known there. */
	static boolean put(Uuid id, InetSocketAddress address) {
		synchronized (lights) {
			Light l = lights.get(id);
			// Same id at the same address: nothing changes, and the caller skips asking again.
			if (l != null && l.address.equals(address))
				return false;
			if (l == null)
				lights.put(id, l = new Light(id));
			l.address = address;
			return true;
		}
	}

	/** The socket shared by the registry and the listener: ephemeral port, broadcast allowed. */
	static synchronized DatagramSocket socket() throws SocketException {
		// Created on first use by either thread; because the method is static synchronized, both
		// threads get the same socket.
		if (socket == null) {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
		}
		return socket;
	}

	/** Sends the packet from the shared socket, addressed to the light's id when one is given. */
	static void send(Packet packet, InetSocketAddress to, Uuid target) {
		try {
			synchronized (LightRegistry.class) {
				packet.setTimestamp(SOURCE);
				// Advances 1, 2, … 254 and then wraps to 0, so values stay in 0..254.
				packet.setSequence(sequence = (sequence + 1) % 255);
			}
			if (target != null)
				packet.setTarget(ByteBuffer.wrap(target.toBytes()).order(ByteOrder.LITTLE_ENDIAN).getLong());
			byte[] data = packet.serialize().array();
			// Any error, including a failure to create the socket, is logged and the packet is
			// dropped; callers get no signal.
			socket().send(new DatagramPacket(data, data.length, to));
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/** Asks a light its state; group and location too when {@code all} or not yet known. */
	static void ask(Light l, boolean all) {
		send(new GetLightStateMessage(), l.address, l.id);
		// On periodic rounds, group and location are asked only until an answer sets hasGroup or
		// hasLocation, while state is asked every time.
		if (all || !l.hasGroup)
			send(new GetGroupMessage(), l.address, l.id);
		if (all || !l.hasLocation)
			send(new GetLocationMessage(), l.address, l.id);
	}

	@Override
	public void run() {
		while (true) {
			try {
				send(new GetServiceMessage(), new InetSocketAddress(broadcastAddress(), PORT), null);
				// Iterates the snapshot, so lights added meanwhile are asked in the next round.
				for (Object l : getLights())
					ask((Light) l, false);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			try {
				// An interrupt during the pause ends the thread.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The Wi-Fi network's broadcast address, from the DHCP info (first octet in the low byte). */
	private InetAddress broadcastAddress() throws Exception {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo d = wm.getDhcpInfo();
		int b = (d.ipAddress & d.netmask) | ~d.netmask;
		return InetAddress.getByAddress(new byte[] {(byte) b, (byte) (b >> 8), (byte) (b >> 16), (byte) (b >> 24)});
	}

	/** One light: its id, address, and the last label, power, group and location it reported. */
	public static class Light {
		final Uuid id;
		/**
		 * Written by put on the listener thread and read by ask and other callers, hence volatile.
		 */
		volatile InetSocketAddress address;
		volatile String label = "";
		volatile String group = "", location = "";
		volatile PowerLevel power;
		/**
		 * Zero-filled until a StateGroup answer replaces it with a copied 16-byte id.
		 */
		volatile ByteBuffer groupId = ByteBuffer.wrap(new byte[16]);
		volatile ByteBuffer locationId = ByteBuffer.wrap(new byte[16]);
		/**
		 * False until the first group or location answer; ask uses them to decide whether to ask
		 * again.
		 */
		volatile boolean hasGroup, hasLocation;

		Light(Uuid id) {
			this.id = id;
		}

		public Uuid getMacAddress() {
			return id;
		}

		public InetSocketAddress getAddress() {
			return address;
		}

		public String getLabel() {
			return label;
		}

		public PowerLevel getPower() {
			return power;
		}

		public String getGroup() {
			return group;
		}

		public String getLocation() {
			return location;
		}

		public ByteBuffer getGroupId() {
			return groupId;
		}

		public ByteBuffer getLocationId() {
			return locationId;
		}
	}
}
