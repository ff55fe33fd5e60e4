package org.za.flash.wifiprioritizer.middletier;

import android.os.Parcel;
import android.os.Parcelable;

 /**
  * Parcelable creator for SignalStrengthPreference.SavedState. The untyped interface methods
  * delegate to the typed helpers.
  */
 final class SignalStrengthStateCreator implements Parcelable.Creator {

    public SignalStrengthPreference.SavedState createState(Parcel in) {
        return new SignalStrengthPreference.SavedState(in);
    }

    public SignalStrengthPreference.SavedState[] createStateArray(int size) {
        return new SignalStrengthPreference.SavedState[size];
    }

    public Object createFromParcel(Parcel in) {
        return createState(in);
    }

    public Object[] newArray(int size) {
        return createStateArray(size);
    }


}
