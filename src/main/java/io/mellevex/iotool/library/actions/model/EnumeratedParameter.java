/*
 * A Parameter that also carries a list of option strings, parcelled after the name and value that
 * Parameter itself writes.
 */
package io.mellevex.iotool.library.actions.model;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class EnumeratedParameter extends Parameter {

    /**
     * Initialised at its declaration, which runs after super(source) returns and before
     * readStringList, so the constructor has a list to fill.
     */
    private List<String> options = new ArrayList<>();

    protected EnumeratedParameter(Parcel source) {
        super(source);
        source.readStringList(options);
    }

    public static final Creator<EnumeratedParameter> CREATOR = new Creator<EnumeratedParameter>() {
        @Override
        public EnumeratedParameter createFromParcel(Parcel source) {
            return new EnumeratedParameter(source);
        }

        @Override
        public EnumeratedParameter[] newArray(int size) {
            return new EnumeratedParameter[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing the superclass first keeps the order the constructor reads: name, value, then
        // options.
        super.writeToParcel(dest, flags);
        dest.writeStringList(options);
    }
}
