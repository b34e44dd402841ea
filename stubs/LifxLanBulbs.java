/*
 * LifxLanBulbs: a plain stand-in for LIFX bulbs on loopback (127.0.0.1), JDK only, for tests.
 * It reads and writes the LIFX LAN protocol's bytes itself, not through the project's classes.
 *
 * Start:  java stubs/LifxLanBulbs.java <label,group,location,on|off>...
 *   e.g.  java stubs/LifxLanBulbs.java Kitchen,Downstairs,Home,on Desk,Upstairs,Home,off
 *
 * Bulb i (1-based) has MAC d0:73:d5:00:00:0i; group/location ids are MD5 of the names (UTF-8).
 * 127.0.0.1:56700 takes discovery: on GetService each bulb answers StateService from its own
 * socket (127.0.0.1:<ephemeral>); other types there go to the bulbs the target names (0 = all).
 * Each bulb's socket answers Get* and applies SetColor/SetPower/SetLightPower, with Ack (flag bit 1)
 * and a state answer (flag bit 0). Prints one line per bulb, then "ready", then one per command.
 */
import java.net.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

public class LifxLanBulbs {
    static final long UPDATED = System.currentTimeMillis() * 1_000_000L;

    static synchronized void out(String s) { System.out.println(s); System.out.flush(); }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    static class Bulb {
        final String label, group, location;
        final byte[] mac = new byte[8], groupId, locationId;
        final DatagramSocket sock;
        int hue = 0, sat = 0, bri = 65535, kelvin = 3500, power;

        Bulb(int i, String spec) throws Exception {
            String[] p = spec.split(",", -1);
            if (p.length != 4) throw new IllegalArgumentException("expected label,group,location,on|off: " + spec);
            label = p[0]; group = p[1]; location = p[2];
            power = p[3].equals("on") ? 65535 : 0;
            byte[] m = {(byte) 0xd0, 0x73, (byte) 0xd5, 0, 0, (byte) i};
            System.arraycopy(m, 0, mac, 0, 6);
            groupId = md5(group); locationId = md5(location);
            // Each bulb listens on its own ephemeral loopback port and reports that port in
            // StateService, whereas a real LIFX bulb listens on and reports UDP port 56700.
            sock = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        }

        static byte[] md5(String s) throws Exception {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        }

        String id() { return hex(Arrays.copyOf(mac, 6)).replaceAll("(..)(?!$)", "$1:"); }

        void send(ByteBuffer in, SocketAddress to, int type, ByteBuffer payload) throws Exception {
            int n = 36 + payload.position();
            ByteBuffer b = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
            b.putShort((short) n).putShort((short) 0x1400).putInt(in.getInt(4)).put(mac)
             .put(new byte[6]).put((byte) 0).put(in.get(23)).put(new byte[8])
             .putShort((short) type).putShort((short) 0).put(payload.array(), 0, payload.position());
            sock.send(new DatagramPacket(b.array(), n, to));
        }

        static ByteBuffer buf(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

        static byte[] str32(String s) { return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), 32); }

        ByteBuffer service() throws Exception {
            return buf(5).put((byte) 1).putInt(sock.getLocalPort());
        }

        synchronized void handle(ByteBuffer in, SocketAddress to) throws Exception {
            int type = in.getShort(32) & 0xffff, flags = in.get(22);
            int state = -1;
            ByteBuffer p = null;
            switch (type) {
                case 2 -> p = service();
                case 101 -> state = 107;
                case 51 -> p = buf(56).put(groupId).put(str32(group)).putLong(UPDATED);
                case 48 -> p = buf(56).put(locationId).put(str32(location)).putLong(UPDATED);
                case 20 -> state = 22;
                case 116 -> state = 118;
                case 102 -> {
                    hue = in.getShort(37) & 0xffff; sat = in.getShort(39) & 0xffff;
                    bri = in.getShort(41) & 0xffff; kelvin = in.getShort(43) & 0xffff;
                    // The new colour takes effect at once and the duration is only printed, while
                    // a real bulb fades to the new colour over that time; SetLightPower below
                    // works the same way.
                    out(label + " SetColor hue=" + hue + " saturation=" + sat + " brightness=" + bri
                        + " kelvin=" + kelvin + " duration=" + Integer.toUnsignedLong(in.getInt(45)));
                    if ((flags & 1) != 0) state = 107;
                }
                case 21 -> {
                    power = in.getShort(36) & 0xffff;
                    out(label + " SetPower level=" + power);
                    if ((flags & 1) != 0) state = 22;
                }
                case 117 -> {
                    power = in.getShort(36) & 0xffff;
                    out(label + " SetLightPower level=" + power + " duration=" + Integer.toUnsignedLong(in.getInt(38)));
                    if ((flags & 1) != 0) state = 118;
                }
                default -> { }
            }
            if ((flags & 2) != 0) send(in, to, 45, buf(0));
            if (state == 107) p = buf(52).putShort((short) hue).putShort((short) sat).putShort((short) bri)
                    .putShort((short) kelvin).putShort((short) 0).putShort((short) power).put(str32(label)).put(new byte[8]);
            else if (state >= 0) p = buf(2).putShort((short) power);
            if (p != null) send(in, to, state >= 0 ? state : type == 2 ? 3 : type + 2, p);
        }
    }

    interface Handler { void on(ByteBuffer in, SocketAddress from) throws Exception; }

    static void serve(DatagramSocket s, Handler h) {
        Thread t = new Thread(() -> {
            byte[] data = new byte[1024];
            while (true) {
                try {
                    DatagramPacket d = new DatagramPacket(data, data.length);
                    s.receive(d);
                    if (d.getLength() < 36) continue;
                    h.on(ByteBuffer.wrap(Arrays.copyOf(data, d.getLength())).order(ByteOrder.LITTLE_ENDIAN), d.getSocketAddress());
                } catch (Exception e) { System.err.println("error: " + e); }
            }
        });
        t.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) { System.err.println("usage: java stubs/LifxLanBulbs.java label,group,location,on|off ..."); System.exit(2); }
        List<Bulb> bulbs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) bulbs.add(new Bulb(i + 1, args[i]));
        DatagramSocket disc = new DatagramSocket(new InetSocketAddress("127.0.0.1", 56700));
        for (Bulb b : bulbs) {
            out("bulb " + b.label + " id=" + b.id() + " port=" + b.sock.getLocalPort() + " group_id=" + hex(b.groupId)
                + " location_id=" + hex(b.locationId) + " power=" + (b.power != 0 ? "on" : "off"));
            serve(b.sock, b::handle);
        }
        serve(disc, (in, from) -> {
            byte[] target = new byte[8];
            in.get(8, target);
            boolean all = in.getShort(32) == 2 || Arrays.equals(target, new byte[8]);
            for (Bulb b : bulbs) if (all || Arrays.equals(target, b.mac)) b.handle(in, from);
        });
        out("ready");
    }
}
