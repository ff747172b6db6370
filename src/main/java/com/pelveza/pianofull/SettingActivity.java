/*
 * Shows the settings screen built from the settings XML resource and keeps the white-key-count and
 * transpose entries titled with their stored values. onCreate resolves the preference keys and
 * finds the custom preferences. onResume fills both titles from the shared preferences and then
 * starts listening for changes, and onPause stops listening, so onSharedPreferenceChanged
 * refreshes titles only while the screen is in front.
 */
package com.pelveza.pianofull;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Preference keys read from string resources in onCreate; onResume and the change listener
	 * compare against them, so onCreate must have run first.
	 */
	String KEY_WHITE_KEY_NUM;
	String KEY_TRANSPOSE;

	WhiteKeyNumPreference mWhiteKeyNumPreference;
	TransposePreference mTransposePreference;
	KeyMappingPreference mKeyMapRecordPreference;
	KeyMappingPreference mKeyMapPlayerModeSoundPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		KEY_WHITE_KEY_NUM = getString(R.string.set_key_white_key_num);
		KEY_TRANSPOSE = getString(R.string.set_key_transpose);
		mWhiteKeyNumPreference = (WhiteKeyNumPreference) getPreferenceScreen()
				.findPreference(KEY_WHITE_KEY_NUM);
		mTransposePreference = (TransposePreference) getPreferenceScreen()
				.findPreference(KEY_TRANSPOSE);
		mKeyMapRecordPreference = (KeyMappingPreference) getPreferenceScreen()
				.findPreference(Main.PREF_KEY_KEYMAP_RECORDING);
		mKeyMapPlayerModeSoundPreference = (KeyMappingPreference) getPreferenceScreen()
				.findPreference(Main.PREF_KEY_KEYMAP_PLAYERMODE_SOUND);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences pref = getPreferenceScreen().getSharedPreferences();
		// The defaults of 12 keys and 0 semitones are the same ones WhiteKeyNumPreference and
		// TransposePreference read when nothing is stored.
		int num = pref.getInt(KEY_WHITE_KEY_NUM, 12);
		String title = String.format(
				getString(R.string.set_title_white_key_width), num);
		mWhiteKeyNumPreference.setTitle(title);
		mWhiteKeyNumPreference.setDialogTitle(title);

		int transpose = pref.getInt(KEY_TRANSPOSE, 0);
		String val;
		// Only positive values get an explicit plus sign, so 3 gives " : +3", while -2 and 0 give
		// " : -2" and " : 0".
		if (transpose > 0) {
			val = " : +" + transpose;
		} else {
			val = " : " + transpose;
		}
		mTransposePreference.setTitle(getString(R.string.set_title_transpose)
				+ val);
		mTransposePreference
				.setDialogTitle(getString(R.string.set_title_transpose) + val);
		// Registered only after the titles are filled, so the listener handles just the edits made
		// while the screen is showing.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the title changes here, not the dialog title; the dialog title catches up on the
		// next onResume.
		if (key.equals(KEY_WHITE_KEY_NUM)) {
			int num = sharedPreferences.getInt(key, 12);
			String title = String.format(
					getString(R.string.set_title_white_key_width), num);
			mWhiteKeyNumPreference.setTitle(title);
		} else if (key.equals(KEY_TRANSPOSE)) {
			int transpose = sharedPreferences.getInt(key, 0);
			String val;
			if (transpose > 0) {
				val = " : +" + transpose;
			} else {
				val = " : " + transpose;
			}
			mTransposePreference.setTitle(getString(R.string.set_title_transpose)
					+ val);
		}
	}
}
