package io.mellevex.iotool.library.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import io.mellevex.iotool.library.actions.model.Parameter;

import java.util.List;

/**
 * Unpacks positional values from an IoTool broadcast into a Bundle keyed by application-specific
 * names, then hands them to handleAction.
 */
public abstract class ActionReceiver extends BroadcastReceiver {

    private Intent intent = null;

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("IoTool", "onReceive!");
        this.intent = intent;
        // A nested calling bundle replaces every extra, so all lookups below read from it instead
        // of the outer intent.
        if(intent.hasExtra("iotool:calling_bundle")) {
            Bundle newBundle = intent.getBundleExtra("iotool:calling_bundle");
            intent.replaceExtras(newBundle);
        }
        Bundle systemInfoBundle = intent.getBundleExtra("io.mellevex.iotool.extras.IoToolActionReceiverExtras");
        if (!intent.hasExtra("io.mellevex.iotool.extras.IoToolActionReceiverDataParams")) {
            // Without parameter metadata, the action still runs with an empty parameter bundle.
            handleAction(context, new Bundle(0), systemInfoBundle);
        } else {
            List<Parameter> params = intent.getParcelableArrayListExtra("io.mellevex.iotool.extras.IoToolActionReceiverDataParams");
            String[] rawName = new String[params.size()];
            int i = 0;
            for (Parameter param : params) rawName[i++] = param.getName();

            // Names are paired with values by index: names[j] receives the value stored under
            // "iotool:valuekey" + j, so the first name gets "iotool:valuekey0".
            String[] names = resolveParameterNames(rawName);
            Bundle data = intent.getBundleExtra("io.mellevex.iotool.extras.IoToolActionReceiverData");
            if (data == null)
                throw new IllegalStateException("IoToolActionReceiver received params but no" +
                        " data in intent!");

            // Extract all possible data from the intent.
            Bundle executionParameters = new Bundle(names.length);
            for (int j = 0; j < names.length; ++j) {
                Log.e("IoTool", "input: " + names[j]);
                // Only Boolean, Integer, String and char[] values are copied, and a missing key or
                // any other type leaves that name absent.
                Object value = data.get("iotool:valuekey" + j);
                if (value instanceof Boolean) {
                    executionParameters.putBoolean(names[j], (boolean) value);
                } else if (value instanceof Integer) {
                    executionParameters.putInt(names[j], (int) value);
                } else if (value instanceof String) {
                    executionParameters.putString(names[j], (String) value);
                } else if (value instanceof char[]) {
                    executionParameters.putCharArray(names[j], (char[]) value);
                }
            }

            handleAction(context, executionParameters, systemInfoBundle);

        } // end hasParams
    } // end onReceive()

    /**
     * Callback for receiving the execution parameters.
     *
     * @param executionParameters The parameters specified by the user.
     * @param configuration The extras bundle sent along with the action.
     */
    protected abstract void handleAction(Context context, Bundle executionParameters, Bundle configuration);

    /**
     * Used to translate internal variable parameter names into the corresponding names
     * used in the specific application.
     * @param positionalNames The internal parameter name.
     * @return The parameter name used in the receiving program.
     */
    protected abstract String[] resolveParameterNames(String... positionalNames);
}
