/*
 * Lets Android rebuild SignalStrengthPreference.SavedState from a Parcel through its Parcel
 * constructor, and supplies typed arrays of it, when saved preference state is restored.
 */
package org.za.flash.wifiprioritizer.middletier;

import android.os.Parcel;
import android.os.Parcelable;

 /**
  * Parcelable creator for SignalStrengthPreference.SavedState.
  */
 final class SignalStrengthStateCreator implements Parcelable.Creator<SignalStrengthPreference.SavedState> {

    @Override
    public SignalStrengthPreference.SavedState createFromParcel(Parcel in) {
        return new SignalStrengthPreference.SavedState(in);
    }

    @Override
    public SignalStrengthPreference.SavedState[] newArray(int size) {
        return new SignalStrengthPreference.SavedState[size];
    }


}
