/*
 * Holds an action's name, type, description and parameter list and carries them through a Parcel.
 * CREATOR rebuilds an instance through the Parcel constructor. That constructor must read in the
 * same order writeToParcel writes: three strings, then a parcelable array of parameters.
 */
package io.mellevex.iotool.library.actions.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Action implements Parcelable {

    private String name;
    private String type;
    private String description;
    private List<Parameter> parameters;

    protected Action(Parcel source) {
        name = source.readString();
        type = source.readString();
        description = source.readString();
        parameters = new ArrayList<Parameter>();
        // The array may mix Parameter and EnumeratedParameter, because each element is written
        // with its class and comes back through that class's own CREATOR.
        Parcelable[] parcelables = source.readParcelableArray(Parameter.class.getClassLoader());
        for (int i = 0; i < parcelables.length; i++) {
            if(parcelables[i] instanceof EnumeratedParameter) {
                parameters.add(i, (EnumeratedParameter) parcelables[i]);
            }
            else if(parcelables[i] instanceof Parameter){
                parameters.add(i, (Parameter) parcelables[i]);
            }
        }
    }

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel source) {
            return new Action(source);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(description);
        Parameter[] parameterArray = new Parameter[parameters.size()];
        // The list is copied into an array sized to match, and flags is passed on to each
        // parameter's writeToParcel.
        dest.writeParcelableArray(parameters.toArray(parameterArray), flags);
    }
}
