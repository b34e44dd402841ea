/*
 * Sets the colour and power of lights on the local network over UDP. The first action starts the
 * LightRegistry and DiscoveryListener threads and waits briefly. Each action then runs a
 * background task that parses the extras and picks the registered lights matching the selector.
 * The task sends each matching light a SetColorMessage followed by a SetLightPowerMessage,
 * retrying a failed send up to three times.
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

public class IoToolActionProviderLIFXColorHSBUDP extends ActionReceiver {

	/**
	 * Static, so the discovery threads start once for this class, and later actions skip starting
	 * them.
	 */
	private static boolean discoveryStarted = false;

	private static char[] HEX_DIGITS = {
	        '0','1','2','3','4','5','6','7','8',
	        '9','A','B','C','D','E','F'
	};

	@Override
	protected void handleAction(Context context, Bundle intentExtras, Bundle configuration) {
		
		try{
			boolean discoveryStartedPrevious = discoveryStarted;
			if(!discoveryStarted)
			{
				discoveryStarted = true;
				Thread discovery = new Thread(new LightRegistry(context));
				discovery.start();
			
				Thread listener = new Thread(new DiscoveryListener(context));
				listener.start();
			}
			
			// Only the action that started discovery spins for 1050 ms on the calling thread,
			// giving the registry time to fill before the task reads it.
			if(!discoveryStartedPrevious) //IF FIRST TIME START (WAIT TO GET DISCOVERY)
			{
				long start = System.currentTimeMillis();
				while(1050L + start > System.currentTimeMillis())
				{
					//DO NOTHING
				}
			}
			
			//Execute the task
			UdpColorTask task = new UdpColorTask();

			task.execute(intentExtras);
		}
		catch(Exception ex)
		{
			Log.e("EXC", ex.toString());
		}
	}

	@Override
	protected String[] resolveParameterNames(String... names) {
			// Only these seven keys; this receiver uses no URL or token.
			names = new String[7];
			names[0] = "selector";
			names[1] = "power";
			names[2] = "red";
			names[3] = "blue";
			names[4] = "green";
			names[5] = "kelvin";
			names[6] = "duration";
		return names;
	}
	
	/**
	 * Keeps the digits and scales them to seconds by a trailing m, h or d, so 2m gives 120.
	 */
	public int parseDuration(String text)
	{
		//Get the time without units
		Integer time = Integer.parseInt(text.replaceAll("[\\D]",""));
		//Parse format
		if(text.endsWith("m")) //minutes
			time = time*60;
		else if(text.endsWith("h")) //hours
			time = time*3600;
		else if(text.endsWith("d")) //days
			time = time*86400;
		
		return time;
	}
	
	class UdpColorTask extends AsyncTask<Bundle, Integer, Void> {
		
		@Override
		protected Void doInBackground(Bundle... b) {
			try{
				String selector = b[0].getString("selector");
				boolean power = b[0].getBoolean("power");

				String duration_text = b[0].getString("duration");
				String hue_text = b[0].getString("red");
				String brightness_text = b[0].getString("green");
				String saturation_text = b[0].getString("blue");
				// A missing kelvin reads 0 and is clamped to 2500.
				int kelvin = b[0].getInt("kelvin");
				
				double hue = 0, brightness = 0, saturation = 0;
				try{hue = Double.parseDouble(hue_text);}
				catch(Exception ex)
				{
					//ERROR PARSING
				}
				
				try{brightness = Double.parseDouble(brightness_text);}
				catch(Exception ex)
				{
					//ERROR PARSING
				}
				
				try{saturation = Double.parseDouble(saturation_text);}
				catch(Exception ex)
				{
					//ERROR PARSING
				}
				
				//SET RANGE
				if(hue > 360)
					hue = 360;
				else if(hue < 0)
					hue = 0;
				
				if(brightness > 1)
					brightness = 1;
				else if(brightness < 0)
					brightness = 0;
				
				if(saturation > 1)
					saturation = 1;
				else if(saturation < 0)
					saturation = 0;
				//SET RANGE KELVIN
				if(kelvin > 9000)
					kelvin = 9000;
				else if(kelvin < 2500)
					kelvin = 2500;
				
				
				// Duration is in milliseconds here: 500ms gives 500, and 2m gives 120 × 1000 =
				// 120000; a parse failure leaves 0.
				int duration = 0;
				try{
					if(duration_text.trim().endsWith("ms")) //MILLISECONDS
					{
						//Parse Milliseconds
						duration = Integer.valueOf(duration_text.substring(0, duration_text.length() - 2));
					}
					else
					{
						duration = parseDuration(duration_text);
						duration = duration*1000; //INTO MILISECONDS
					}
				}
				catch(Exception ex)
				{
					//Error PARSING
				}
				
				//GET LOCAL LIGHTS
				Object[] lights = LightRegistry.getLights();
				// A missing selector throws on this call, the outer catch logs it, and nothing is
				// sent to any light.
				boolean allSelector = selector.equals("all");
				String selector_key = "";
				String selector_param = "";
				if(!allSelector)
				{
					// Other selectors take the form key:value, so label:Kitchen gives key label
					// and value Kitchen; text without a colon throws at the index below and is
					// only logged.
					String[] temp_params = selector.split(":");
					selector_key = temp_params[0];
					selector_param = temp_params[1];
					// Ids are matched as uppercase hex; names keep their case.
					if(selector_key.endsWith("id"))
						selector_param = selector_param.toUpperCase();
				}
				
				// Only lights matching the selector get a power level; with an unknown key none
				// match and nothing is sent.
				for(int x=0; x < lights.length ;x++)
				{
					LightRegistry.Light l = (LightRegistry.Light) lights[x];
					PowerLevel powerLevel = null;
					if(allSelector)
					{
						//ALL APPLY
						if(power)
							powerLevel = PowerLevel.ON;
						else
						{
							powerLevel = PowerLevel.OFF; //OFF
							// Brightness is shared across the loop, so once a power-off match sets
							// it to 0, every later light also gets brightness 0.
							brightness = 0;
						}
					}
					else if(selector_key.equals("id"))
					{
						
						// Compares the MAC without colons against the uppercased id.
						if(l.getMacAddress().asString().replace(":","").equals(selector_param))
						{
							if(power)
								powerLevel = PowerLevel.ON;
							else
							{
								powerLevel = PowerLevel.OFF; //OFF
								brightness = 0;
							}	
						}
						
					}
					else if(selector_key.equals("label"))
					{
						if(l.getLabel().equals(selector_param))
						{
							if(power)
								powerLevel = PowerLevel.ON;
							else
							{
								powerLevel = PowerLevel.OFF; //OFF
								brightness = 0;
							}	
						}
					}
					else if(selector_key.equals("group"))
					{
						if(l.getGroup().equals(selector_param))
						{
							if(power)
								powerLevel = PowerLevel.ON;
							else
							{
								powerLevel = PowerLevel.OFF; //OFF
								brightness = 0;
							}	
						}
					}
					else if(selector_key.equals("location"))
					{
						if(l.getLocation().equals(selector_param))
						{
							if(power)
								powerLevel = PowerLevel.ON;
							else
							{
								powerLevel = PowerLevel.OFF; //OFF
								brightness = 0;
							}	
						}
					}
					else if(selector_key.equals("location_id"))
					{
						// location_id also ends with id, so its value was uppercased to match the
						// toHex output.
						if(toHex(l.getLocationId()).equals(selector_param))
						{
							if(power)
								powerLevel = PowerLevel.ON;
							else
							{
								powerLevel = PowerLevel.OFF; //OFF
								brightness = 0;
							}	
						}
					}
					else if(selector_key.equals("group_id"))
					{
						if(toHex(l.getGroupId()).equals(selector_param))
						{
							if(power)
								powerLevel = PowerLevel.ON;
							else
							{
								powerLevel = PowerLevel.OFF; //OFF
								brightness = 0;
							}	
						}
					}

					//CHECK POWER LEVEL
					if(powerLevel != null)
					{
						int count = 0, tries = 0;
						// Tries up to three times until one send completes; any exception closes the
						// socket, and the next try builds a new one.
						while(count == 0 && tries++ < 3)
						{
							DatagramSocket sock = null;
							try{
								sock = new DatagramSocket();									
								sock.setReuseAddress(true);
								// Scales to 0..65535: hue 180 gives (int)(65535 × 180 / 360) =
								// 32767, and saturation 0.5 gives 32767.
								SetColorMessage colorMessage = new SetColorMessage((int) (65535.0 * hue / 360.0), (int) (65535.0 * saturation), (int) (65535.0 * brightness), kelvin, duration);
								colorMessage.setTimestamp(0);
								colorMessage.setResponseRequired(true);
								// serialize is called once for the bytes and again for their
								// length.
								DatagramPacket pack = new DatagramPacket(colorMessage.serialize().array(), colorMessage.serialize().array().length, l.getAddress());
	
								sock.send(pack);
								// The colour alone leaves an off light off, so the power level follows it.
								SetLightPowerMessage powerMessage = new SetLightPowerMessage(powerLevel);
								powerMessage.setDuration(duration);
								sock.send(new DatagramPacket(powerMessage.serialize().array(), powerMessage.serialize().array().length, l.getAddress()));
								sock.disconnect();
	
								// Closes only if still open; on failure the catch closes the
								// socket instead.
								if(!sock.isClosed())
									sock.close();
								
								count = 1;

							}
							catch(Exception ex)
							{
								// count stays 0, so the loop tries again while tries allow.
								Log.e("EXC", ex.toString());
								if(sock != null)
									sock.close();
								count = 0;
							}
						}
					}
				}
			}
			catch(Exception ex)
			{
				Log.e("EXC", ex.toString());
			}
			return null;
		}
		
		/**
		 * Writes two uppercase hex digits per byte, high nibble first, over the whole backing
		 * array regardless of position or limit, so bytes 0x0A 0xFF give 0AFF.
		 */
		private String toHex(ByteBuffer bytes) 
		{
		    char[] hexChars = new char[bytes.array().length * 2];
		 
		    for (int j = 0; j < bytes.array().length; j++) {
		        int v = bytes.array()[j] & 0xFF;
		        //Formated for the parameter
		        hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
		        hexChars[j * 2] = HEX_DIGITS[(v & 0xF0) >> 4];
		    }
		 
		    return new String(hexChars);
		}
	}
}
