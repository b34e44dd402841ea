/*
 * Turns selected lights on or off through the LIFX HTTP API. handleAction hands the incoming
 * parameter Bundle to a fresh SetStateTask. The task's background method reads the token,
 * selector, base URL, power flag and duration, builds a form body such as "power=on&duration=0.5",
 * and sends it as a PUT to the selector's state endpoint with the token as a Bearer credential.
 * parseDuration turns the non-millisecond duration forms into whole seconds. Every failure is
 * caught and logged, so a call never reports an error back to its caller.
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

public class IoToolActionProviderLIFXOnOff extends ActionReceiver {

    /**
     * A new task is built on every call because an AsyncTask instance can be executed only once;
     * execute returns at once and the request runs off the calling thread.
     */
    @Override
    protected void handleAction(Context context, Bundle parameters, Bundle configuration)
    {
        try {

            SetStateTask task = new SetStateTask();

            task.execute(parameters);
        }
        catch (Exception e)
        {
            Log.e("EXC", e.toString());
        }
    }

    /**
     * positionalNames is ignored; the result is always these five names, which match the keys the
     * task reads from the Bundle.
     */
    @Override
    protected String[] resolveParameterNames(String... positionalNames) {
        return new String[] { "urldata", "token", "selector", "power", "duration" };
    }

    /**
     * Sets the power state of the selected lights through the LIFX HTTP API in the background.
     */
    class SetStateTask extends AsyncTask<Bundle, Void, Void>
    {
        @Override
        protected Void doInBackground(Bundle... parameters)
        {
            return sendStateRequest(parameters);
        }

        /**
         * Send the state request.
         * @param parameters the parameters: token, selector, urldata, power and duration.
         * @return always null.
         */
        protected Void sendStateRequest(Bundle... parameters)
        {
            try {
                String token = parameters[0].getString("token");
                String selector = parameters[0].getString("selector");
                // The default applies only when the key is absent, so an empty string is replaced
                // with the same default just below. The base must end with '/' because the
                // selector is appended to it directly.
                String urlData = parameters[0].getString("urldata", "https://api.lifx.com/v1/lights/");
                if (urlData.equals("")) {
                    urlData = "https://api.lifx.com/v1/lights/";
                }

                boolean powerBoolean = parameters[0].getBoolean("power");
                String power;
                if (powerBoolean)
                {
                    power = "power=on";
                }
                else
                {
                    power = "power=off";
                }


                String duration = parameters[0].getString("duration");

                // Stays 1 second when duration is null (trim throws), has no digits, or fails to
                // parse; each of these lands in the empty catch below.
                double durationSeconds = 1;
                try {

                    if(duration.trim().endsWith("ms"))
                    {
                        // Millisecond form: "500ms" drops its last two characters, parses 500 and
                        // divides by 1000.0, giving 0.5 seconds.
                        durationSeconds = Integer.valueOf(duration.substring(0, duration.length() - 2)) / 1000.0;
                    }
                    else
                    {
                        durationSeconds = parseDuration(duration);
                    }

                }
                catch(Exception e)
                {
                    // keep the default duration
                }

                // The double is written with a decimal point, so the default becomes
                // "duration=1.0".
                duration = "duration=" + durationSeconds;

                String totalData = power + "&" + duration;

                try {
                    // The selector is appended without encoding; for example "all" gives base +
                    // "all/state".
                    URL url = new URL(urlData + selector + "/" + "state");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    String authString = "Bearer " + token;
                    urlConnection.setRequestProperty("Authorization", authString);
                    urlConnection.setRequestMethod("PUT");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);

                    DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());

                    outputStream.writeBytes(totalData);
                    outputStream.flush();
                    outputStream.close();

                    // For an error status getInputStream below throws IOException, which skips the
                    // Log.i call, so only successful responses are logged with the first line of
                    // their body.
                    int responseCode = urlConnection.getResponseCode();

                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(
                                    (urlConnection.getInputStream())));

                    String returnString = br.readLine();

                    urlConnection.disconnect();
                    Log.i("INFO", "" + responseCode + " " + returnString);
                }
                catch (MalformedURLException e) {
                    Log.e("EXC", e.toString());
                }
                catch (IOException e) {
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

    /**
     * Strips every non-digit character and reads the rest as an int, then scales it by the final
     * character: "5m" gives 5 * 60 = 300, "2h" gives 7200 and "1d" gives 86400. Any other ending,
     * such as "30s" or "30", leaves the number as seconds. Digits split by other characters are
     * joined together. Input with no digits throws NumberFormatException, which callers catch. The
     * multiplication uses int arithmetic, so very large values wrap.
     */
    public int parseDuration(String input)
    {
        Integer num = Integer.parseInt(input.replaceAll("[\\D]", ""));
        if (input.endsWith("m"))
        {
            num = num * 60;
        }
        else if (input.endsWith("h"))
        {
            num = num * 3600;
        }
        else if (input.endsWith("d"))
        {
            num = num * 86400;
        }


        return num.intValue();
    }
}
