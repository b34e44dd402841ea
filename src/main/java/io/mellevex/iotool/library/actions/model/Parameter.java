/*
 * A name and value pair of strings that travels through a Parcel. The constructor reads name, then
 * value, in the order writeToParcel writes them, and EnumeratedParameter extends both methods to
 * append its options.
 */
package io.mellevex.iotool.library.actions.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named parameter of an action together with its value.
 */
public class Parameter implements Parcelable {

    public static final class Type {
    }

    private String name;
    private String value;

    protected Parameter(Parcel source) {
        name = source.readString();
        value = source.readString();
    }

    /**
     * Builds plain Parameters only; EnumeratedParameter declares its own CREATOR, which Parcel
     * picks by the class written with each element.
     */
    public static final Creator<Parameter> CREATOR = new Creator<Parameter>() {
        @Override
        public Parameter createFromParcel(Parcel source) {
            return new Parameter(source);
        }

        @Override
        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    /**
     * ActionReceiver reads this for each received parameter to build the names it passes to
     * resolveParameterNames.
     */
    public String getName() {
        return name;
    }
}
