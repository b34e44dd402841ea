/*
 * Sets light state through an HTTP PUT. A background task reads the extras, clamps hue,
 * brightness, saturation and kelvin into range, and turns the duration text into seconds. It then
 * writes a form body of power, duration and color to urldata plus selector plus "/state". The
 * response code and first response line are logged, and all failures are logged or ignored.
 */
package io.mellevex.iotool.actionprovider.lifx.receiver;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import io.mellevex.iotool.library.actions.ActionReceiver;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class IoToolActionProviderLIFXColorHSB extends ActionReceiver {

	@Override
	protected void handleAction(Context context, Bundle intentExtras, Bundle configuration) {
		
		try{
			ColorTask task = new ColorTask();

			task.execute(intentExtras);
		}
		catch(Exception ex)
		{
			Log.e("EXC", ex.toString());
		}
	}

	@Override
	protected String[] resolveParameterNames(String... names) {
			// Ignores its argument; these nine keys match the ones the task reads.
			names = new String[9];
			names[0] = "urldata";
			names[1] = "token";
			names[2] = "selector";
			names[3] = "power";
			names[4] = "red";
			names[5] = "blue";
			names[6] = "green";
			names[7] = "kelvin";
			names[8] = "duration";
		return names;
	}
	
	/**
	 * Keeps only the digits and scales them by the last letter, so 5m gives 300, 2h gives 7200,
	 * and 45 or 45s gives 45. Text with no digits throws NumberFormatException, which the caller
	 * swallows.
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

	class ColorTask extends AsyncTask<Bundle, Integer, Void> {
		
		@Override
		protected Void doInBackground(Bundle... b) {
			try{
				String token = b[0].getString("token");
				String selector = b[0].getString("selector");
				String urldata = b[0].getString("urldata", "https://api.lifx.com/v1/lights/");
				if(urldata.equals(""))
					urldata = "https://api.lifx.com/v1/lights/";

				// Bundle defaults apply: a missing power reads false, and a missing kelvin reads
				// 0, which the clamp below raises to 2500.
				boolean power = b[0].getBoolean("power");
				String duration_text = b[0].getString("duration");
				// Hue comes from the red key, brightness from green and saturation from blue.
				String hue_text = b[0].getString("red");
				String brightness_text = b[0].getString("green");
				String saturation_text = b[0].getString("blue");
				int kelvin = b[0].getInt("kelvin");
				
				double hue = 0, brightness = 0, saturation = 0;
				// Text that fails to parse leaves the value at 0.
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
				
				// Brightness and saturation are kept between 0 and 1, while hue was kept between 0
				// and 360.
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
				
				String parameters;
				String pw = "power=off";
				if(power)
					pw = "power=on";
				
				double duration = 1.0;
				try{
					// A ms suffix is converted to fractional seconds, so 500ms gives 0.5; other
					// text goes through parseDuration, and any failure keeps the 1.0 default.
					if(duration_text.trim().endsWith("ms")) //MILLISECONDS
					{
						//Parse Milliseconds
						duration = Integer.valueOf(duration_text.substring(0, duration_text.length() - 2))/1000.0;
					}
					else
					{
						duration = parseDuration(duration_text);
					}
				}
				catch(Exception ex)
				{
					//Error PARSING
				}
				
				// For power on, 500ms, hue 120, brightness 1, saturation 0.5 and kelvin 3500, the
				// body is power=on&duration=0.5&color=hue:120.0 brightness:1.0 saturation:0.5
				// kelvin:3500.
				parameters = pw+"&duration="+duration+"&color=";
				//Parse of the colors... 
				parameters += "hue:"+hue+" brightness:"+brightness+" saturation:"+saturation+" kelvin:"+kelvin;
				URL url;
				try {
					url = new URL(urldata + selector + "/state");
					HttpURLConnection client = (HttpURLConnection) url.openConnection();
					client.setRequestProperty("Authorization","Bearer "+token);
					client.setRequestMethod("PUT");
					client.setDoOutput(true);
					client.setDoInput(true); 
					
					 DataOutputStream wr = new DataOutputStream(client.getOutputStream());
					 // writeBytes sends the low byte of each character.
					 wr.writeBytes(parameters);
					 wr.flush();
					 wr.close();
					
			        int responseCode = client.getResponseCode();

				    // Only the first response line is read, then logged with the code.
				    BufferedReader in = new BufferedReader( new InputStreamReader(client.getInputStream()));
				    String line;
				    line = in.readLine();

				    client.disconnect();
				    Log.i("INFO", responseCode+" "+line);
				} catch (MalformedURLException e) {
					Log.e("EXC", e.toString());
				} catch (IOException e) {
					Log.e("EXC", e.toString());
				}
			}
			catch(Exception ex)
			{
				Log.e("EXC", ex.toString());
			}
			return null;
		}
	}
}
