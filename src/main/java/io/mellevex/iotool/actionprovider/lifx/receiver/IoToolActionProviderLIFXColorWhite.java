/*
 * Turns an action bundle into one HTTP PUT that sets a light selector's power, white colour
 * temperature, brightness and transition time. handleAction hands the bundle to
 * ColorWhiteHttpTask, which reads the first bundle's parameters off the calling thread. It clamps
 * brightness to 0..1 and temperature to 2500..9000, turns the duration into seconds and sends a
 * form-encoded body with a Bearer token. Failures are only logged.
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

public class IoToolActionProviderLIFXColorWhite extends ActionReceiver {
	@Override
	protected void handleAction(Context ctx, Bundle bundle, Bundle configuration) {		
		try {
			new ColorWhiteHttpTask().execute(bundle);
		} catch (Exception e) {
			Log.e("EXC", e.toString());
		}
	}

	@Override
	protected String[] resolveParameterNames(String... positionalNames) {
		// Fixed, ordered key list; positionalNames is ignored.
		return new String[]{"urldata", "token", "selector", "power", "color", "brightness", "duration"};
	}

	class ColorWhiteHttpTask extends AsyncTask<Bundle, Void, Void> {
		@Override
		protected Void doInBackground(Bundle... bundle) {
			return sendRequest(bundle);
		}

		protected Void sendRequest(Bundle... bundle) {
			try {
				String token = null;
				String selector = null;
				String urldata = null;
				boolean power = false;
				String duration = null;
				int color = 0;
				double brightness = 0.0;
				
				token = bundle[0].getString("token");
				selector = bundle[0].getString("selector");
				urldata = bundle[0].getString("urldata", "https://api.lifx.com/v1/lights/");
				// An empty urldata is treated like a missing one.
				if (urldata.equals(""))
					urldata = "https://api.lifx.com/v1/lights/";
				power = bundle[0].getBoolean("power");
				duration = bundle[0].getString("duration");
				// A missing color defaults to 2500, the bottom of the clamp range below.
				color = bundle[0].getInt("color", 2500);
				// brightness arrives as text; a missing or non-numeric value throws into the outer
				// catch, so no request is sent.
				brightness = Double.parseDouble(bundle[0].getString("brightness"));
				
				if (brightness > 1.0)		{ brightness = 1;
				} else if (brightness < 0.0)	{ brightness = 0; }
				
				if (color > 9000)	{ color = 9000; }
				else if (color < 2500)	{ color = 2500; }
				
				//Data
				String data = power ? "power=on" : "power=off";
				// Falls back to one second when the duration is missing or unparsable. Example:
				// "250ms" gives 0.25, and "3m" gives 180.0.
				double durationAsDouble = 1.0;
				try {
					if (duration.trim().endsWith("ms")) {
						//Duration spec is in milliseconds
						durationAsDouble = Integer.valueOf(duration.substring(0, duration.length() - 2)) / 1000.0;
					} else {
						//Duration spec is in seconds, minutes, hours or days
						durationAsDouble = parseDuration(duration);
					}
				} catch (Exception e) {
					durationAsDouble = 1.0;
				}

				data += "&duration=" + durationAsDouble;
				data += "&brightness=" + brightness;
				// Example body: power=on&duration=0.25&brightness=0.5&color=kelvin:3500.
				data += "&color=kelvin:" + color;
				
				//Server Request
				try {
					// The request goes to urldata + selector + "/state". The response status and
					// first line are only logged, and an error status makes getInputStream throw
					// into the IOException catch.
					HttpURLConnection conn = (HttpURLConnection) new URL(urldata + selector + "/state").openConnection();
			        conn.setRequestProperty("Authorization", "Bearer " + token);
			        conn.setRequestMethod("PUT");
			        conn.setDoOutput(true);
			        conn.setDoInput(true);
			        
					DataOutputStream dOut = new DataOutputStream(conn.getOutputStream());

					dOut.writeBytes(data);
					dOut.flush();
					dOut.close();
			         
					int responseCode = conn.getResponseCode();
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String returnData = in.readLine();
			         
					conn.disconnect();
					Log.i("INFO", responseCode + " " + returnData);
				} catch (MalformedURLException e) {
					Log.e("EXC", e.toString());
				} catch (IOException e) {
					Log.e("EXC", e.toString());
				}
			} catch (Exception e) {
				Log.e("EXC", e.toString());
			}
			
			return null;
		}
	}
	 
	/**
	 * All digits in the spec form one number, multiplied by 60, 3600 or 86400 for a trailing m, h
	 * or d and otherwise taken as seconds. A spec with no digits makes parseInt throw, which the
	 * caller turns into 1.0.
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
