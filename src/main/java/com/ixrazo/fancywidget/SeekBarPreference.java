/*
 * Keeps an int from 0 to 100 behind a dialog slider. The value is read from the persisted
 * preference or the XML default in onSetInitialValue and cached in mValue. Each time the dialog
 * opens, a new SeekBar starts at that value. Only a positive close that the change listener
 * accepts writes the new value.
 */
package com.ixrazo.fancywidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog preference with a SeekBar from 0 to 100 that persists an int, as the alpha keys are
 * read with getInt.
 */
public class SeekBarPreference extends DialogPreference {

	/**
	 * Replaced each time the dialog view is built; read only in onDialogClosed.
	 */
	private SeekBar mSeekBar = null;
	private int mValue = 0;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// DialogPreference puts the dialog message into the view with this id.
		TextView message = new TextView(getContext());
		message.setId(android.R.id.message);
		layout.addView(message);
		mSeekBar = new SeekBar(getContext());
		// The fixed maximum gives the 0 to 100 range; a preference cannot change it.
		mSeekBar.setMax(100);
		mSeekBar.setProgress(mValue);
		layout.addView(mSeekBar);
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// callChangeListener lets a listener reject the value. A negative close, or a rejected
		// value, leaves mValue and the stored int as they were.
		if (positiveResult && callChangeListener(mSeekBar.getProgress())) {
			mValue = mSeekBar.getProgress();
			persistInt(mValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// android:defaultValue is read as an int, and 0 is used when it is absent.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// mValue is still 0 here, so a preference never stored before reads as 0.
			mValue = getPersistedInt(mValue);
		} else {
			mValue = (Integer) defaultValue;
			persistInt(mValue);
		}
	}
}
