/*
 * A LinearLayout that holds a checked flag, shows it to its drawables as state_checked, and tells
 * one optional listener when the flag really changes.
 */
package org.za.flash.wifiprioritizer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout
	extends LinearLayout
	implements Checkable
	{

	private boolean checked = false;
	private final static int[] checkedState = { android.R.attr.state_checked };
	private OnCheckedChangeListener listener;

	public CheckableLinearLayout(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		}

	@Override
	public boolean isChecked()
		{
		return checked;
		}

	@Override
	public int[] onCreateDrawableState(int extraSpace)
		{
		// One extra slot is reserved so that merging checkedState fits into the array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked())
			{
			mergeDrawableStates(drawableState, checkedState);
			}
		return drawableState;
		}

	@Override
	public void setChecked(boolean newState)
		{
		// Setting the same value does nothing, so there is no redraw and no listener call.
		if (newState != checked)
			{
			// The flag is stored before refreshDrawableState, so onCreateDrawableState reads the
			// new value.
			checked = newState;
			refreshDrawableState();
			if (listener != null)
				listener.onCheckedChanged(this, checked);
			}
		}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
		{
		this.listener = listener;
		}

	@Override
	public void toggle()
		{
		setChecked(!checked);
		}
	}
