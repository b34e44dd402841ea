/*
 * Parcels a titled, versioned entry that groups bundles, Actions and nested UserDefinedActions,
 * and records one sensor sample through SensorDataRecorder. Reading and writing keep the same
 * order: version, flags, title, timestamp, then parcelable arrays of bundles, actions and sub
 * actions. Sub actions are UserDefinedActions too, so a tree of them is written and read
 * recursively through CREATOR. recordSample passes the work to execute on a new thread, which
 * builds, runs and closes a fresh recorder for a single value.
 */
package io.mellevex.iotool.library.actions.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import io.mellevex.iotool.library.actions.StoragePaths;
import io.mellevex.iotool.library.base.SensorDataRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserDefinedAction implements Parcelable {

    public static final Creator<UserDefinedAction> CREATOR = new Creator<UserDefinedAction>() {
        @Override
        public UserDefinedAction createFromParcel(Parcel source) {
            return new UserDefinedAction(source);
        }

        @Override
        public UserDefinedAction[] newArray(int size) {
            return new UserDefinedAction[size];
        }
    };

    private int version = -1;

    /**
     * A different value from the flags parameter of writeToParcel, which only carries Parcelable
     * write flags.
     */
    private int flags = 0;

    private String title;

    private long timestamp;

    private List<Bundle> bundles;

    private List<Action> actions;

    private List<UserDefinedAction> subActions;

    protected UserDefinedAction(Parcel in) {
        version = in.readInt();
        flags = in.readInt();
        title = in.readString();
        timestamp = in.readLong();

        // Bundles
        Parcelable[] parcelables = in.readParcelableArray(Bundle.class.getClassLoader());
        // Each element is cast without a check; this relies on the arrays written by writeToParcel
        // holding only the matching type.
        bundles = new ArrayList<>();
        for (Parcelable bundle : parcelables) {
            bundles.add((Bundle) bundle);
        }

        // Actions
        parcelables = in.readParcelableArray(Action.class.getClassLoader());
        actions = new ArrayList<>();
        for (Parcelable action : parcelables) {
            actions.add((Action) action);
        }

        // Sub actions
        parcelables = in.readParcelableArray(UserDefinedAction.class.getClassLoader());
        // Each sub action goes through CREATOR into this constructor again, so the nesting that is
        // read back follows the nesting that was written.
        subActions = new ArrayList<>();
        for (Parcelable subAction : parcelables) {
            subActions.add((UserDefinedAction) subAction);
        }
    }

    /**
     * Inside this method the parameter flags shadows the field, so the field is written as
     * this.flags, and the parameter goes on to the nested writers.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Version
        dest.writeInt(version);

        // Flags
        dest.writeInt(this.flags);

        // Title
        dest.writeString(title);

        // Timestamp
        dest.writeLong(timestamp);

        // Bundles
        Bundle[] bundleArray = new Bundle[bundles.size()];
        // Each array is sized to its list, so toArray fills it in place; empty lists give empty
        // arrays, which read back as empty lists.
        Action[] actionArray = new Action[actions.size()];
        UserDefinedAction[] userDefinedActionArray = new UserDefinedAction[subActions.size()];
        dest.writeParcelableArray(bundles.toArray(bundleArray), flags);

        // Actions
        dest.writeParcelableArray(actions.toArray(actionArray), flags);

        // Sub actions
        dest.writeParcelableArray(subActions.toArray(userDefinedActionArray), flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Records the value 0.0 stamped with the current time in milliseconds, with both storeValue and
     * flush set to true, on a thread of its own.
     */
    public void recordSample(final Context context, final String sensorType, final String mellevexSensorType) {
        // recordSample returns at once, and the sample is written later on a thread started for
        // this call alone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The timestamp is taken when the thread runs, not when recordSample was called.
                execute(sensorType, 0.0, System.currentTimeMillis(), true, true, context, mellevexSensorType);
            }
        }).start();
    }

    /**
     * Calls the recorder in the order configure, start, recordValue, stop, close. Each call makes
     * its own recorder, so concurrent calls share no recorder state.
     */
    final void execute(String sensorType, double sensorValue, long sensorTimestamp, boolean storeValue, boolean flush, Context context, String mellevexSensorType) {
        SensorDataRecorder sensorDataRecorder = new SensorDataRecorder();
        // The output file is the external storage root joined with mellevexSensorType.
        sensorDataRecorder.configure(sensorType, new File(StoragePaths.resolveExternalPath(mellevexSensorType)),
                storeValue, "S", 0, flush , true, context);

        sensorDataRecorder.start();

        sensorDataRecorder.recordValue(sensorTimestamp, sensorValue);
        sensorDataRecorder.stop();

        sensorDataRecorder.close();
    }
}
