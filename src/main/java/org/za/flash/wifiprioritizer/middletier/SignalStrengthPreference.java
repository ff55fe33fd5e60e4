/*
 * Provides a settings dialog with a seek bar for choosing a minimum signal strength as a
 * percentage, stored as an int preference with 20 as the fallback. Each time the dialog opens, the
 * seek bar and label are loaded from the persisted value, and only a positive close writes the
 * seek bar's progress back. For non-persistent use, the chosen value is carried through
 * configuration changes in SavedState.
 */
package org.za.flash.wifiprioritizer.middletier;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.za.flash.wifiprioritizer.R;

public class SignalStrengthPreference extends DialogPreference {

	private final Context context;
	
    private SeekBar seekBar;
    /**
     * mValue is the last value saved by a positive close; currentValue is what the dialog shows
     * when it opens.
     */
    private int mValue = 20;
    private int currentValue = 20;
    private final String tag; 
    
    TextView valueText; 
    
    public SignalStrengthPreference(Context context, AttributeSet attrs) { 
    	super(context, attrs);
    	
    	this.context = context;
    	tag = "SignalStrengthPreference";
    	
	    setDialogLayoutResource(R.layout.preference_minsignal);
	}

    @Override 
    protected void onBindDialogView(View view) { 
    	super.onBindDialogView(view);
        
    	seekBar = (SeekBar)view.findViewById(R.id.preference_minsignalSeekbar);
    	valueText = (TextView)view.findViewById(R.id.preference_minsignalText);
    	
    	// Reading the persisted value at every bind means moves discarded with Cancel do not
    	// reappear next time.
    	currentValue = getPersistedInt(20);
    	
    	seekBar.setProgress(currentValue);
    	valueText.setText(String.valueOf(currentValue) + "%");
    	
    	seekBar.setOnSeekBarChangeListener(new SignalSeekBarListener(this));
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {         
        // A negative result, such as Cancel, leaves the stored value untouched.
        if (positiveResult) {
        	mValue = seekBar.getProgress();
        	Logger.log(context, LogLevel.Debugging, tag, "Saving new value: " + mValue);
        	persistInt(mValue);
        }  
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) { 
    	// Supplies the default declared in the preference XML, or 20 when none is given.
    	return  a.getInteger(index, 20);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {         
    	// Only the exact SavedState class is unpacked; null or any other state goes straight to
    	// the superclass.
    	if (state == null || !state.getClass().equals(SavedState.class)) {
             super.onRestoreInstanceState(state);
             return;
         } 
        
    	SavedState myState = (SavedState)state;
        super.onRestoreInstanceState(myState.getSuperState());
        
        // The views exist only once the dialog has been bound.
        if (seekBar != null) {
            seekBar.setProgress(myState.value);
            valueText.setText(String.valueOf(myState.value));
        }
     }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();       
        // A persistent preference already keeps its value in SharedPreferences, so no extra state
        // is added.
        if (isPersistent()) {                
            return superState; 
        }                
        
        final SavedState myState = new SavedState(superState);
        myState.value = mValue;
        return myState;
    }
    
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    	// With restorePersistedValue the stored int is read; otherwise the default from
    	// onGetDefaultValue is shown and written at once.
    	if (restorePersistedValue) {             
        	currentValue = getPersistedInt(20);
        } else {
	       	 currentValue = (Integer) defaultValue;
	       	 persistInt(currentValue);
        }
    }
    
    /*
     * Saves preference state in case the preference is to be destroyed (Orientation changes etc).
     */
    static class SavedState extends BaseSavedState {
         int value;

        /**
         * Reads fields in the order writeToParcel wrote them: superclass data first, then value.
         */
        public SavedState(Parcel source) {
             super(source);
             value = source.readInt();
         }

        public SavedState(Parcelable superState) {
             super(superState);
         }

        @Override
         public void writeToParcel(Parcel dest, int flags) {
             super.writeToParcel(dest, flags);
             dest.writeInt(value);
         }

         /**
          * Parcelable requires this static CREATOR to rebuild SavedState from a Parcel.
          */
         public static final Parcelable.Creator<SavedState> CREATOR = 
             new SignalStrengthStateCreator();
     }
}
