/*
 * Toggles selected lights through the LIFX HTTP API. handleAction passes the parameter Bundle to a
 * new ToggleTask. The task POSTs to the selector's toggle endpoint with the token as a Bearer
 * credential and logs the response code. Failures are logged and swallowed.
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

public class IoToolActionProviderLIFXToggle extends ActionReceiver {

    @Override
    protected void handleAction(Context context, Bundle parameters, Bundle configuration)
    {
        try {

            // A fresh task per call, since an AsyncTask instance runs only once; the request
            // happens off the calling thread.
            ToggleTask task = new ToggleTask();

            task.execute(parameters);
        }
        catch (Exception e)
        {
            Log.e("EXC", e.toString());
        }
    }

    @Override
    protected String[] resolveParameterNames(String... positionalNames) {
        // positionalNames is ignored; these three names match the keys the task reads from the
        // Bundle.
        return new String[] { "urldata", "token", "selector" };
    }

    /**
     * Toggles the power of the selected lights through the LIFX HTTP API in the background.
     */
    class ToggleTask extends AsyncTask<Bundle, Void, Void>
    {
        @Override
        protected Void doInBackground(Bundle... parameters)
        {
            return sendToggleRequest(parameters);
        }

        /**
         * Send the toggle request.
         * @param parameters the parameters: token, selector and urldata.
         * @return always null.
         */
        protected Void sendToggleRequest(Bundle... parameters)
        {
            try {
                String token = parameters[0].getString("token");
                String selector = parameters[0].getString("selector");
                // The default covers only an absent key; an empty string is replaced just below.
                // The base must end with '/'.
                String urlData = parameters[0].getString("urldata", "https://api.lifx.com/v1/lights/");
                if (urlData.equals("")) {
                    urlData = "https://api.lifx.com/v1/lights/";
                }
                try {
                    // The selector is appended unencoded; "all" gives base + "all/toggle".
                    URL url = new URL(urlData + selector + "/" + "toggle");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    String authString = "Bearer " + token;
                    urlConnection.setRequestProperty("Authorization", authString);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);

                    // This call sends the POST, which carries only headers because no body is
                    // written. An error status is returned as a code rather than thrown, so 4xx
                    // and 5xx codes are logged too.
                    int responseCode = urlConnection.getResponseCode();

                    Log.i("INFO", "" + responseCode);

                    urlConnection.disconnect();
                } catch (MalformedURLException e) {
                    Log.e("EXC", e.toString());
                } catch (IOException e) {
                    Log.e("EXC", e.toString());
                }
            }
            catch(Exception e)
            {
                Log.e("EXC", e.toString());
            }
            return null;
        }
    }
}
