/*
 * A settings dialog that stores one key code per preference key, with -1 meaning no key. init
 * loads the saved code, and the dialog view shows it and catches key presses on a focused text
 * field. The clear button sets -1. On closing, OK saves mKeyValue and updates the row label, while
 * any other close reloads the saved code and drops the edits. setKeyCode and getString give the
 * same labels: digits, letters, a fixed set of named keys, and "unknown" for anything else.
 */
package com.pelveza.pianofull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Keyboard Mapping
 */
public class KeyMappingPreference extends DialogPreference {
	Context mContext;
	TextView mKeyText;
	Button mClearButton;
	TextView mWidgetText;
	/**
	 * One-letter strings "a" to "z", indexed by keyCode minus KEYCODE_A.
	 */
	String mKeyAlphabetString[];
	/**
	 * Code being edited; it reaches preferences only when the dialog closes with OK.
	 */
	int mKeyValue;

	public KeyMappingPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public KeyMappingPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	void init(Context context) {
		mContext = context;
		String alphabet = "abcdefghijklmnopqrstuvwxyz";
		int len = alphabet.length();
		mKeyAlphabetString = new String[len];
		for (int i = 0; i < len; i++) {
			mKeyAlphabetString[i] = alphabet.substring(i, i + 1);
		}
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// -1 when nothing is stored yet, which shows as the "none" label.
		mKeyValue = pref.getInt(getKey(), -1);
		Log.i("KeyMappingPreference", getKey());
		setWidgetLayoutResource(R.layout.key_mapping_widget);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		mWidgetText = (TextView) view
				.findViewById(R.id.keymap_preference_widget);
		// The view from key_mapping_widget shown beside the preference title.
		if (mWidgetText != null)
			mWidgetText.setText(getString(mKeyValue));
	}

	@Override
	protected View onCreateDialogView() {

		ScrollView layout = (ScrollView) View.inflate(mContext,
				R.layout.key_mapping, null);
		mKeyText = (TextView) layout.findViewById(R.id.KeyMappingCurrentKey);
		mKeyText.setFocusable(true);
		mKeyText.setFocusableInTouchMode(true);
		// Focus lets hardware key presses reach the listener below.
		mKeyText.requestFocus();
		mKeyText.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = true;
				if (keyCode == KeyEvent.KEYCODE_BACK) // ignores back key
					result = false;
				else {
					// Keys with no label return false, so mKeyValue keeps its last value; all keys
					// except back are consumed.
					if (setKeyCode(keyCode))
						mKeyValue = keyCode;
				}
				return result;
			}
		});
		// Shows the stored or pending code as soon as the dialog opens.
		setKeyCode(mKeyValue);

		mClearButton = (Button) layout.findViewById(R.id.KeyMappingClear);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mKeyText.setText(R.string.key_none);
				// -1 is the same "none" code that setKeyCode and getString map to key_none.
				mKeyValue = -1;
			}

		});

		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			setValue();
			mWidgetText.setText(getString(mKeyValue));
		}
		else
			mKeyValue = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(getKey(), -1);
		super.onDialogClosed(positiveResult);
	}

	/**
	 * Writes the label into the dialog and returns whether the code is supported; KEYCODE_C gives
	 * index 2 in the alphabet array, which is "c".
	 */
	private boolean setKeyCode(int keyCode) {
		boolean result = true;
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) { // 0-9
			mKeyText.setText(String.valueOf(keyCode
					- KeyEvent.KEYCODE_0));
			result = true;
		} else if (keyCode >= KeyEvent.KEYCODE_A
				&& keyCode <= KeyEvent.KEYCODE_Z) {
			mKeyText.setText(mKeyAlphabetString[keyCode - KeyEvent.KEYCODE_A]);
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			mKeyText.setText(R.string.key_search);
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			mKeyText.setText(R.string.key_center);
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			mKeyText.setText(R.string.key_up);
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			mKeyText.setText(R.string.key_down);
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			mKeyText.setText(R.string.key_left);
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			mKeyText.setText(R.string.key_right);
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_SPACE) {
			mKeyText.setText(R.string.key_space);
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_DEL) {
			mKeyText.setText(R.string.key_del);
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			mKeyText.setText(R.string.key_enter);
			result = true;
		} else if (keyCode == -1) {
			mKeyText.setText(R.string.key_none);
			result = true;
		} else {
			mKeyText.setText(R.string.key_unknown);
			result = false;
		}
		return result;
	}

	/**
	 * Same mapping as setKeyCode but returns the text for the widget instead of setting mKeyText,
	 * so a newly supported key must be added to both.
	 */
	String getString(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) { // 0-9
			return String.valueOf(keyCode - KeyEvent.KEYCODE_0);
		} else if (keyCode >= KeyEvent.KEYCODE_A
				&& keyCode <= KeyEvent.KEYCODE_Z) {
			return mKeyAlphabetString[keyCode - KeyEvent.KEYCODE_A];
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return mContext.getString(R.string.key_search);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			return mContext.getString(R.string.key_center);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			return mContext.getString(R.string.key_up);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			return mContext.getString(R.string.key_down);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			return mContext.getString(R.string.key_left);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			return mContext.getString(R.string.key_right);
		} else if (keyCode == KeyEvent.KEYCODE_SPACE) {
			return mContext.getString(R.string.key_space);
		} else if (keyCode == KeyEvent.KEYCODE_DEL) {
			return mContext.getString(R.string.key_del);
		} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			return mContext.getString(R.string.key_enter);
		} else if (keyCode == -1) {
			return mContext.getString(R.string.key_none);
		} else {
			return mContext.getString(R.string.key_unknown);
		}
	}

	/**
	 * Stored as an int under this preference's key; commit writes it before returning.
	 */
	private void setValue() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt(getKey(), mKeyValue);
		ed.commit();
	}
}
