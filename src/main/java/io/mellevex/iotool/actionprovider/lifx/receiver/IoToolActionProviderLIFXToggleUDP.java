/*
 * Toggles selected lights by sending power packets directly to them on the local network. The
 * first handleAction call starts the LightRegistry and DiscoveryListener threads and waits about a
 * second; every call then runs a UdpToggleTask. The task parses the selector and walks the
 * registered lights. For each match it sends a SetPowerMessage with the opposite of the power
 * state the registry holds for that light, with up to three send attempts. The started flag and
 * the hex table are this class's own statics, separate from the on/off receiver's. Errors are
 * logged and never passed back.
 */
package io.mellevex.iotool.actionprovider.lifx.receiver;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import io.mellevex.iotool.actionprovider.lifx.DiscoveryListener;
import io.mellevex.iotool.actionprovider.lifx.LightRegistry;
import io.mellevex.iotool.actionprovider.lifx.packet.PowerLevel;
import io.mellevex.iotool.actionprovider.lifx.packet.SetPowerMessage;
import io.mellevex.iotool.library.actions.ActionReceiver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;

public class IoToolActionProviderLIFXToggleUDP extends ActionReceiver {

    /**
     * Static, so the registry and discovery threads start once per class load, not on every call.
     */
    private static boolean started = false;

    /**
     * Upper-case digits, so toHex output can equal the selector value, which is upper-cased for id
     * terms.
     */
    private static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    @Override
    protected void handleAction(Context context, Bundle parameters, Bundle configuration)
    {
        try {
            // Read before the flag is set, so only the call that started the threads waits.
            boolean wasStarted = started;
            if (!started)
            {
                started = true;
                Thread t = new Thread(new LightRegistry(context));
                t.start();
                Thread discThread = new Thread(new DiscoveryListener(context));
                discThread.start();
            }

            // On first use, give light discovery time to run
            if(!wasStarted)
            {
                // Spins on the calling thread for 1050 ms so discovery can fill the registry
                // before the first toggle.
                long time = System.currentTimeMillis();
                long wait = 1050;
                while (time + wait > System.currentTimeMillis())
                {
                }
            }

            UdpToggleTask task = new UdpToggleTask();

            task.execute(parameters);
        }
        catch (Exception e)
        {
            Log.e("EXC", e.toString());
        }
    }

    @Override
    protected String[] resolveParameterNames(String... positionalNames) {
        // positionalNames is ignored; only the selector key is read.
        return new String[] { "selector" };
    }

    /**
     * Toggles the power of the selected lights over the local network (UDP) in the background.
     */
    class UdpToggleTask extends AsyncTask<Bundle, Void, Void>
    {
        @Override
        protected Void doInBackground(Bundle... parameters)
        {
            return sendToggleUdp(parameters);
        }

        /**
         * Send the toggle packets.
         * @param parameters the parameters: selector.
         * @return always null.
         */
        protected Void sendToggleUdp(Bundle... parameters)
        {
            try {

                String selector = parameters[0].getString("selector");

                // The new level comes from each light's power as recorded in this registry
                // snapshot, not from a fresh query to the light.
                Object[] lights = LightRegistry.getLights();

                boolean all = false;
                // A null selector throws here; the outer catch logs it and nothing is sent.
                if (selector.equals("all"))
                {
                    all = true;
                }

                String term = "";
                String value = "";
                if (!all)
                {
                    // "group:Office" gives term "group" and value "Office". Pieces after a second
                    // ':' are dropped. With no ':' at all, split[1] throws and the outer catch
                    // ends the run with no packets.
                    String[] split = selector.split(":");
                    term = split[0];
                    value = split[1];
                    // Ids are matched as upper-case hex; names keep their case.
                    if (term.endsWith("id"))
                    {
                        value = value.toUpperCase();
                    }
                }

                for (int i = 0; i < lights.length; i++) {

                    LightRegistry.Light light = (LightRegistry.Light) lights[i];

                    // Stays null for a light that does not match, and for every light when the
                    // term is not one of those below, so no packet goes to it.
                    PowerLevel level = null;
                    if (all)
                    {
                        // Any recorded state other than OFF, including an unknown one, maps to
                        // OFF; only OFF becomes ON.
                        if (light.getPower() == PowerLevel.OFF)
                        {
                            level = PowerLevel.ON;
                        }
                        else
                        {
                            level = PowerLevel.OFF;
                        }
                    }
                    else
                    {
                        if (term.equals("id"))
                        {

                            // Colons are stripped from the MAC string, so the selector value must
                            // be bare hex digits.
                            String id = light.getMacAddress().asString();

                            id = id.replace(":", "");

                            if (id.equals(value))
                            {
                                if (light.getPower() == PowerLevel.OFF)
                                {
                                    level = PowerLevel.ON;
                                }
                                else
                                {
                                    level = PowerLevel.OFF;
                                }
                            }
                        }
                        else if (term.equals("label"))
                        {
                            // Label, group and location must match exactly, including case.
                            if (light.getLabel().equals(value))
                            {
                                if (light.getPower() == PowerLevel.OFF)
                                {
                                    level = PowerLevel.ON;
                                }
                                else
                                {
                                    level = PowerLevel.OFF;
                                }
                            }
                        }
                        else if (term.equals("group"))
                        {
                            if (light.getGroup().equals(value))
                            {
                                if (light.getPower() == PowerLevel.OFF)
                                {
                                    level = PowerLevel.ON;
                                }
                                else
                                {
                                    level = PowerLevel.OFF;
                                }
                            }
                        }
                        else if (term.equals("location"))
                        {
                            if (light.getLocation().equals(value))
                            {
                                if (light.getPower() == PowerLevel.OFF)
                                {
                                    level = PowerLevel.ON;
                                }
                                else
                                {
                                    level = PowerLevel.OFF;
                                }
                            }
                        }
                        else if (term.equals("location_id"))
                        {
                            // Ids are compared as the upper-case hex of the full byte buffer
                            // returned by the light.
                            String id = this.toHex(light.getLocationId());

                            if (id.equals(value))
                            {
                                if (light.getPower() == PowerLevel.OFF)
                                {
                                    level = PowerLevel.ON;
                                }
                                else
                                {
                                    level = PowerLevel.OFF;
                                }
                            }
                        }
                        else if (term.equals("group_id"))
                        {
                            String id = this.toHex(light.getGroupId());

                            if (id.equals(value))
                            {
                                if (light.getPower() == PowerLevel.OFF)
                                {
                                    level = PowerLevel.ON;
                                }
                                else
                                {
                                    level = PowerLevel.OFF;
                                }
                            }
                        }
                    }

                    if (level != null)
                    {
                        DatagramSocket udpSocket = null;
                        boolean complete = false;
                        int tries = 0;
                        // Retry until the packet has been sent, at most three times; a failed try closes its socket
                        while (!complete && tries++ < 3) {

                            try {
                                // A new socket for each attempt, so a failed try does not affect
                                // the next; each failed try closes its socket in the catch below.
                                udpSocket = new DatagramSocket();
                                udpSocket.setReuseAddress(true);
                                // This message carries only the level, with no transition duration
                                // and no acknowledgement flag.
                                SetPowerMessage packet = new SetPowerMessage(level);
                                packet.setTarget(0L);
                                udpSocket.send(new DatagramPacket(packet.serialize().array(), packet.serialize().array().length, light.getAddress()));
                                udpSocket.disconnect();
                                if (!udpSocket.isClosed()) {
                                    udpSocket.close();
                                }
                                // Marks success as soon as send returns; no response is read.
                                complete = true;
                            }
                            catch (Exception e)
                            {
                                Log.e("EXC", e.toString());
                                if (udpSocket != null) {
                                    udpSocket.close();
                                }
                            }
                        }
                    }


                }
            }
            catch(Exception e)
            {
                Log.e("EXC", e.toString());
            }
            return null;
        }

        /**
         * Turns every byte of the backing array into two upper-case hex digits, high nibble first.
         * Byte 0xA5 gives v = 165, high nibble 10 and low nibble 5, so "A5". A negative byte is
         * masked with 0xFF first, so -1 gives "FF".
         */
        private String toHex(ByteBuffer buffer)
        {
            byte[] bytes = buffer.array();
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2 + 1] = hexDigits[v & 0xF];
                hexChars[j * 2] = hexDigits[(v >> 4) & 0xF];
            }
            return new String(hexChars);
        }
    }
}
