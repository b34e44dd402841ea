/*
 * Activates a scene through an HTTP PUT. handleAction passes the intent extras to a background
 * task, which joins urldata, selector and "/activate" into the URL, sends the token as a bearer
 * header, reads the response code and disconnects. Errors are logged or dropped, and nothing
 * reports back to the caller.
 */
package io.mellevex.iotool.actionprovider.lifx.receiver;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import io.mellevex.iotool.library.actions.ActionReceiver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class IoToolActionProviderLIFXActivateScene extends ActionReceiver {

	@Override
	protected void handleAction(Context context, Bundle intentExtras, Bundle configuration) {
		
		try{
			ActivateTask task = new ActivateTask();
		
			task.execute(intentExtras);
		}
		catch(Exception ex)
		{
		}
	}

	@Override
	protected String[] resolveParameterNames(String... names) {
			// Ignores the names passed in and returns the three keys the task reads.
			names = new String[3];
			names[0] = "urldata";
			names[1] = "token";
			names[2] = "selector";
		return names;
	}

	class ActivateTask extends AsyncTask<Bundle, Integer, Void> {
		@Override
		protected Void doInBackground(Bundle... b) {
			try{
				String token = b[0].getString("token");
				String selector = b[0].getString("selector");
				// A missing or empty urldata falls back to the default base, so a selector of abc
				// gives that base followed by abc/activate.
				String urldata = b[0].getString("urldata", "https://api.lifx.com/v1/scenes/scene_id:");
				if(urldata.equals(""))
					urldata = "https://api.lifx.com/v1/scenes/scene_id:";
				URL url;
				try {
					url = new URL(urldata + selector + "/activate");
					HttpURLConnection client = (HttpURLConnection) url.openConnection();
					Log.i("INFO", url.toString());
					client.setRequestProperty("Authorization","Bearer "+token);
					client.setRequestMethod("PUT");
					client.setDoOutput(true);
					client.setDoInput(true); 
					// Reading the response code is what sends the request; the body is never read.
					client.getResponseCode();
				    client.disconnect();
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
