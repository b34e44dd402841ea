/*
 * Builds Parameter, EnumeratedParameter, Action and UserDefinedAction objects from hand-written
 * parcels, then checks that writeToParcel writes back exactly the bytes they were read from.
 * Objects read in one round trip are nested inside the next, so a mismatch in any inner writer
 * also breaks the outer one. UserDefinedActionTest reuses userAction to make an empty action.
 */
package io.mellevex.iotool.library.actions.model;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelParcelTest {
  static Parcel parcel(Consumer<Parcel> fields) {
    Parcel p = Parcel.obtain();
    fields.accept(p);
    // Rewinds to the start so that CREATOR reads the fields just written.
    p.setDataPosition(0);
    return p;
  }

  static UserDefinedAction userAction(String title, Bundle[] bundles, Action[] actions, UserDefinedAction[] subs) {
    return UserDefinedAction.CREATOR.createFromParcel(parcel(udaFields(title, bundles, actions, subs)));
  }

  static Consumer<Parcel> udaFields(String title, Bundle[] bundles, Action[] actions, UserDefinedAction[] subs) {
    return p -> {
      // The field order here must match what UserDefinedAction.CREATOR reads, since the round trip
      // compares the written bytes against these.
      p.writeInt(2);
      p.writeInt(4);
      p.writeString(title);
      p.writeLong(123L);
      p.writeParcelableArray(bundles, 0);
      p.writeParcelableArray(actions, 0);
      p.writeParcelableArray(subs, 0);
    };
  }

  // Reads the documented fields with CREATOR, writes the object back, and expects the same bytes.
  private static <T extends Parcelable> T roundTrip(Parcelable.Creator<T> creator, Consumer<Parcel> fields) {
    T t = creator.createFromParcel(parcel(fields));
    Parcel out = Parcel.obtain();
    t.writeToParcel(out, 0);
    // The first parcel was consumed by the read, so a fresh one is built to compare against.
    assertArrayEquals(parcel(fields).marshall(), out.marshall());
    return t;
  }

  @Test
  public void modelsRoundTripThroughParcel() {
    Parameter level = roundTrip(Parameter.CREATOR, p -> { p.writeString("level"); p.writeString(null); });
    Parameter mode = roundTrip(EnumeratedParameter.CREATOR, p -> {
      p.writeString("mode");
      p.writeString("on");
      // The two strings and the list are read in this order, and the round trip requires
      // writeToParcel to keep that order.
      p.writeStringList(List.of("on", "off"));
    });
    Action power = roundTrip(Action.CREATOR, p -> {
      p.writeString("Power");
      p.writeString("lifx");
      p.writeString("Turns lights on");
      // The Parameters from the earlier round trips become the Action's array, so their writers
      // run inside this one.
      p.writeParcelableArray(new Parameter[] {level, mode}, 0);
    });
    Bundle b = new Bundle();
    b.putString("k", "v");
    UserDefinedAction sub = userAction("sub", new Bundle[0], new Action[0], new UserDefinedAction[0]);
    // Nests one bundle, one action and an empty sub-action inside the outer action.
    roundTrip(UserDefinedAction.CREATOR, udaFields("Evening", new Bundle[] {b}, new Action[] {power}, new UserDefinedAction[] {sub}));
  }
}
