/*
 * Turns an action bundle into one HTTP PUT that sets a light selector's power, RGB colour and
 * transition time. handleAction hands the incoming bundle to ColorRgbHttpTask, which runs off the
 * calling thread and reads its parameters from the first bundle only. It clamps each colour
 * channel to 0..255, turns the duration text into seconds and writes a form-encoded body. Failures
 * outside the duration parsing end the task without a request, and every exception is logged
 * rather than thrown.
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

public class IoToolActionProviderLIFXColorRGB extends ActionReceiver {
	@Override
	protected void handleAction(Context ctx, Bundle bundle, Bundle configuration) {		
		try {
			new ColorRgbHttpTask().execute(bundle);
		} catch (Exception e) {
			Log.e("EXC", e.toString());
		}
	}

	@Override
	protected String[] resolveParameterNames(String... positionalNames) {
		// Ignores positionalNames and always returns this fixed, ordered list of the bundle keys
		// that sendRequest reads.
		return new String[]{"urldata", "token", "selector", "power", "red", "green","blue", "kelvin", "duration"};
	}

	class ColorRgbHttpTask extends AsyncTask<Bundle, Void, Void> {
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
				int red = 0;
				int green = 0;
				int blue = 0;
				int kelvin = 0;
				
				token = bundle[0].getString("token");
				selector = bundle[0].getString("selector");
				urldata = bundle[0].getString("urldata", "https://api.lifx.com/v1/lights/");
				// An explicitly empty urldata gets the same default as a missing one, since
				// getString's default only covers an absent key.
				if (urldata.equals(""))
					urldata = "https://api.lifx.com/v1/lights/";
				power = bundle[0].getBoolean("power");
				duration = bundle[0].getString("duration");
				red = bundle[0].getInt("red", 0);
				green = bundle[0].getInt("green", 0);
				blue = bundle[0].getInt("blue", 0);
				kelvin = bundle[0].getInt("kelvin", 0);
				
				if (red > 255)		{ red = 255; }
				else if (red < 0)	{ red = 0; }
				if (green > 255)	{ green = 255; }
				else if (green < 0)	{ green = 0; }
				if (blue > 255)		{ blue = 255; }
				else if (blue < 0)	{ blue = 0; }
				
				//Data
				String data = power ? "power=on" : "power=off";
				// A missing or unparsable duration falls back to one second; a null duration
				// throws on trim and lands in the catch below. Example: "500ms" gives 500 / 1000.0
				// = 0.5, and "2m" gives 120.0.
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
				// Example body: power=on&duration=0.5&color=rgb:255,128,0.
				data += "&color=rgb:" + red + "," + green + "," + blue;
				
				//Server Request
				try {
					// The target is urldata + selector + "/state", so urldata is expected to end
					// with a slash; the token is sent in a Bearer header.
					HttpURLConnection conn = (HttpURLConnection) new URL(urldata + selector + "/state").openConnection();
			        conn.setRequestProperty("Authorization", "Bearer " + token);
			        conn.setRequestMethod("PUT");
			        conn.setDoOutput(true);
			        conn.setDoInput(true);
			        
					DataOutputStream dOut = new DataOutputStream(conn.getOutputStream());

					dOut.writeBytes(data);
					dOut.flush();
					dOut.close();
			         
					// Only the status code and the first response line are logged; on an error
					// status getInputStream throws an IOException, which the catch below logs.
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
	 * Reads every digit in the spec as one number and scales it by the final letter: m by 60, h by
	 * 3600, d by 86400, and anything else, such as s or no suffix, stays as seconds. Example:
	 * "90s" gives 90 and "2h" gives 7200; a spec with no digits makes parseInt throw.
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
