package io.mellevex.iotool.library.actions.model;

import android.content.Context;

class UserDefinedAction$2 implements Runnable {
    String val$sensorType;
    Context val$context;
    String val$mellevexSensorType;
    UserDefinedAction val$userDefinedAction;

    @Override
    public void run() {
        // Records the value 0.0 stamped with the current time in milliseconds, with both
        // storeValue and flush set to true.
        val$userDefinedAction.execute(val$sensorType, 0.0, System.currentTimeMillis(), true, true, val$context, val$mellevexSensorType);
    }
}
