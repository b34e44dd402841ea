/*
 * Sets matching lights to white at a given temperature and brightness over UDP, using the lights
 * that background discovery places in LightRegistry. The first handleAction call starts the
 * registry and discovery threads and spins for about a second. Each call then runs
 * ColorWhiteUdpTask, which clamps brightness to 0..1 and temperature to 2500..9000, turns the
 * duration into milliseconds and walks the registry. Every light the selector matches gets a
 * zero-hue, zero-saturation colour packet followed by a power packet, with up to three tries.
 * Errors are only logged.
 */
package io.mellevex.iotool.actionprovider.lifx.receiver;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import io.mellevex.iotool.actionprovider.lifx.DiscoveryListener;
import io.mellevex.iotool.actionprovider.lifx.LightRegistry;
import io.mellevex.iotool.actionprovider.lifx.packet.PowerLevel;
import io.mellevex.iotool.actionprovider.lifx.packet.SetColorMessage;
import io.mellevex.iotool.actionprovider.lifx.packet.SetLightPowerMessage;
import io.mellevex.iotool.library.actions.ActionReceiver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;

public class IoToolActionProviderLIFXColorWhiteUDP extends ActionReceiver {
	/**
	 * One flag for all instances of this receiver, independent of the RGB UDP receiver's flag, so
	 * each receiver may start its own pair of threads.
	 */
	private static boolean started = false;

	@Override
	protected void handleAction(Context ctx, Bundle bundle, Bundle configuration) {		
		try {
			boolean oldStarted = started;
			if (!started) {
				started = true;
				// start light registry
				new Thread(new LightRegistry(ctx)).start();
				// start discovery
				new Thread(new DiscoveryListener(ctx)).start();
			}
			
			// oldStarted was read before the flag was set, so only the starting call busy-waits
			// its 1050 ms before the task reads the registry.
			if (!oldStarted) {
				//Wait 1050 ms after starting the registry and discovery threads
				long start = System.currentTimeMillis();
				while (start + 1050 > System.currentTimeMillis() ) {
					//Do nothing!
				}
			}
			new ColorWhiteUdpTask().execute(bundle);
		} catch (Exception e) {
			Log.e("EXC", e.toString());
		}
	}

	@Override
	protected String[] resolveParameterNames(String... positionalNames) {
		// Fixed, ordered key list; positionalNames is not used.
		return new String[]{"selector", "power", "color", "brightness", "duration"};
	}

	class ColorWhiteUdpTask extends AsyncTask<Bundle, Void, Void> {
		/**
		 * Upper-case digits match the upper-casing of id selector values below.
		 */
		private char[] HEX_DIGITS = new char[]{
	            '0', '1', '2', '3',
	            '4', '5', '6', '7',
	            '8', '9', 'A', 'B',
	            'C', 'D', 'E', 'F'
	    };
		
		@Override
		protected Void doInBackground(Bundle... bundle) {
			return sendUdp(bundle);
		}

		protected Void sendUdp(Bundle... bundle) {
			try {
				String selector = null;
				boolean power = false;
				String duration = null;
				int color = 0;
				float brightness = 0;
				
				selector = bundle[0].getString("selector");
				power = bundle[0].getBoolean("power");
				duration = bundle[0].getString("duration");
				color = bundle[0].getInt("color", 2500);
				// brightness is text in the bundle; null or non-numeric text throws into the outer
				// catch, and nothing is sent.
				brightness = Float.parseFloat(bundle[0].getString("brightness"));
				
				if (brightness > 1.0)		{ brightness = 1;
				} else if (brightness < 0.0)	{ brightness = 0; }
				
				if (color > 9000)	{ color = 9000; }
				else if (color < 2500)	{ color = 2500; }
				
				//Data
				int durationInt = 0;
				// Duration is in milliseconds: "500ms" stays 500, "10s" or "10" becomes 10000, and
				// a missing or bad spec becomes 0.
				try {
					if (duration.trim().endsWith("ms")) {
						//Duration spec is in milliseconds
						durationInt = Integer.valueOf(duration.substring(0, duration.length() - 2));
					} else {
						//Duration spec is in seconds, minutes, hours or days
						durationInt = parseDuration(duration);
						durationInt *= 1000;
					}
				} catch (Exception e) {
					durationInt = 0;
				}

				Object[] lights = LightRegistry.getLights();
				final boolean selectorIsAll = selector.equals("all");
				String[] sel = { "", "" };
				// Selectors other than "all" take the form "kind:value". Kinds ending in id have
				// their value upper-cased, so "group_id:ab12" is matched as "AB12".
				if (!selectorIsAll) {
					sel = selector.split(":");
					// Ids are matched as upper-case hex; names keep their case.
					if (sel[0].endsWith("id"))
						sel[1] = sel[1].toUpperCase();
				}
				
				// Lights whose kind or value don't match keep a null power level and receive
				// nothing.
				for (int i = 0; i < lights.length; i++) {
					LightRegistry.Light l = (LightRegistry.Light) lights[i];
					PowerLevel powerLevel = null;
					
					if (selectorIsAll) {
						if (power) {
							powerLevel = PowerLevel.ON;
						} else {
							powerLevel = PowerLevel.OFF;
							// Turning off forces brightness to 0 in the colour packet, and the
							// variable stays 0 for the remaining lights in this loop.
							brightness = 0.0f;
						}
					} else if (sel[0].equals("id")) {
						//Check id
						if (l.getMacAddress().asString().replace(":", "").equals(sel[1])) {
							if (power) {
								powerLevel = PowerLevel.ON;
							} else {
								powerLevel = PowerLevel.OFF;
								brightness = 0.0f;
							}
						}
					} else if (sel[0].equals("label")) {
						//Check label
						if (l.getLabel().equals(sel[1])) {
							if (power) {
								powerLevel = PowerLevel.ON;
							} else {
								powerLevel = PowerLevel.OFF;
								brightness = 0.0f;
							}
						}
					} else if (sel[0].equals("group")) {
						//Check group
						if (l.getGroup().equals(sel[1])) {
							if (power) {
								powerLevel = PowerLevel.ON;
							} else {
								powerLevel = PowerLevel.OFF;
								brightness = 0.0f;
							}
						}
					} else if (sel[0].equals("location")) {
						//Check location
						if (l.getLocation().equals(sel[1])) {
							if (power) {
								powerLevel = PowerLevel.ON;
							} else {
								powerLevel = PowerLevel.OFF;
								brightness = 0.0f;
							}
						}
					} else if (sel[0].equals("location_id")) {
						//Check location id
						if (toHex(l.getLocationId()).equals(sel[1])) {
							if (power) {
								powerLevel = PowerLevel.ON;
							} else {
								powerLevel = PowerLevel.OFF;
								brightness = 0.0f;
							}
						}
					} else if (sel[0].equals("group_id")) {
						//Check group id
						if (toHex(l.getGroupId()).equals(sel[1])) {
							if (power) {
								powerLevel = PowerLevel.ON;
							} else {
								powerLevel = PowerLevel.OFF;
								brightness = 0.0f;
							}
						}
					}
					
					if (powerLevel != null) {
						//Send UDP packet
						boolean success = false;
						int tries = 0;
						// Up to three tries; a failed one closes its socket.
						while (!success && tries++ < 3) {
							DatagramSocket skt = null;
							try {
								Log.i("LIGHTS", brightness + "");
								skt = new DatagramSocket();
								skt.setReuseAddress(true);
								// Hue and saturation 0 give white. Brightness 0..1 scales to
								// 0..65535, so 0.5 gives 32767, and color passes through as the
								// kelvin value along with the millisecond duration.
								SetColorMessage colorMessage = new SetColorMessage(0,	0,
										(int) (65535f * brightness),
										color, durationInt);
									colorMessage.setTarget(0L);
									colorMessage.setTagged(true);
									skt.send(new DatagramPacket(colorMessage.serialize().array(), colorMessage.serialize().array().length,
											l.getAddress()));
								// The colour alone leaves an off light off, so the power level follows it.
								SetLightPowerMessage powerMessage = new SetLightPowerMessage(powerLevel);
								powerMessage.setDuration(durationInt);
								skt.send(new DatagramPacket(powerMessage.serialize().array(), powerMessage.serialize().array().length,
										l.getAddress()));
								// Both sends share one socket, which is closed here on success or
								// in the catch on failure.
								skt.disconnect();
								if (!skt.isClosed())
									skt.close();
								success = true;
							} catch (Exception e) {
								Log.e("EXC", e.toString());
								if (skt != null)
									skt.close();
							}
						}
					}
				}
							
				
			} catch (Exception e) {
				Log.e("EXC", e.toString());
			}
			
			return null;
		}
		
		private String toHex(ByteBuffer buffer) {
	        // Reads the whole backing array regardless of position or limit.
	        byte[] bytes = buffer.array();
		    char[] result = new char[bytes.length * 2];

		    for (int i = 0; i < bytes.length; i++) {
		        int b = bytes[i];
		        // Each byte becomes two characters, high nibble first; masking after the shift
		        // discards the sign extension, so byte -1 gives "FF".
		        result[i * 2 + 1] = HEX_DIGITS[b & 0xf];
		        result[i * 2] = HEX_DIGITS[(b >> 4) & 0xf];
		    }

		    return new String(result);
		}
	}
	 
	/**
	 * The digits form one number. A trailing m, h or d multiplies it by 60, 3600 or 86400, and any
	 * other ending leaves it as seconds, which the caller turns into milliseconds.
	 */
	public int parseDuration(String durationSpec) {
		String numericDuration = durationSpec.replaceAll("[\\D]",  "");
		Integer t = Integer.parseInt(numericDuration);
		if (durationSpec.endsWith("m")) {
			t *= 60;
		} else if (durationSpec.endsWith("h")) {
			t *= 3600;
		} else if (durationSpec.endsWith("d")) {
			t *= 86400;
		}
		return t;
	}
}
