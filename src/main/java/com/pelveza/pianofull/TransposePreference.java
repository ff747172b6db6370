/*
 * Offers a dialog preference that shifts pitch in whole semitones between -12 and +12, stored as
 * an int in the default shared preferences. init loads eight note samples into a SoundPool and
 * reads the stored value. onCreateDialogView reloads that value and wires plus, minus, test and
 * reset buttons, each of which updates mTranspose and the playback rate mPitch derived from it.
 * onDialogClosed writes mTranspose back only when the dialog is confirmed, and the public static
 * getPitch converts a transpose value to a rate without an instance.
 */
package com.pelveza.pianofull;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

public class TransposePreference extends DialogPreference {

	private Context mContext;
	private TextView mTextView;
	private Button mPlusButton;
	private Button mMinusButton;
	private Button mTestButton;
	private Button mDefaultButton;
	private int mTranspose;
	// Frequency ratio of one semitone (2^(1/12))
	public static double ONE_TRANSPOSE_RATIO = 1.05946309;
	/**
	 * Static, so all instances share the key and preferences object set by the most recently
	 * constructed one.
	 */
	private static String KEY;
	private static SharedPreferences mPref;
	private SoundPool mSoundPool;
	/**
	 * Sample IDs in the order the test button plays them, one note every 400 ms.
	 */
	private int[] mSoundIDs;
	/**
	 * SoundPool playback rate for mTranspose, recomputed whenever mTranspose changes.
	 */
	private float mPitch;
	/**
	 * Guards the test button, so a press while the scale is still playing starts no second thread.
	 */
	private boolean mRunning;

	public TransposePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TransposePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context c) {
		mContext = c;
		// Allows up to four simultaneous streams on the music audio stream.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		mSoundIDs = new int[8];
		mSoundIDs[0] = mSoundPool
				.load(mContext, R.raw.tone000_120_60, 1);
		mSoundIDs[1] = mSoundPool
				.load(mContext, R.raw.tone000_120_62, 1);
		mSoundIDs[2] = mSoundPool
				.load(mContext, R.raw.tone000_120_64, 1);
		mSoundIDs[3] = mSoundPool
				.load(mContext, R.raw.tone000_120_65, 1);
		mSoundIDs[4] = mSoundPool
				.load(mContext, R.raw.tone000_120_67, 1);
		mSoundIDs[5] = mSoundPool
				.load(mContext, R.raw.tone000_120_69, 1);
		mSoundIDs[6] = mSoundPool
				.load(mContext, R.raw.tone000_120_71, 1);
		mSoundIDs[7] = mSoundPool
				.load(mContext, R.raw.tone000_120_72, 1);

		KEY = mContext.getResources().getString(R.string.set_key_transpose);
		mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		mTranspose = mPref.getInt(KEY, 0);
		mPitch = getPitch(mTranspose);
	}

	@Override
	protected View onCreateDialogView() {
		ScrollView layout = (ScrollView) View.inflate(mContext,
				R.layout.transpose, null);
		mTextView = (TextView) layout.findViewById(R.id.TransposeText);

		// Re-read on each opening so a previously cancelled dialog does not leave an unsaved value
		// showing.
		mTranspose = mPref.getInt(KEY, 0);
		mPitch = getPitch(mTranspose);
		mTextView = (TextView) layout.findViewById(R.id.TransposeText);
		setText();

		mPlusButton = (Button) layout.findViewById(R.id.TransposePlus);
		mPlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTranspose++;
				if (mTranspose >= 12) {
					mPlusButton.setEnabled(false);
				}
				mMinusButton.setEnabled(true);
				setText();
				mPitch = getPitch(mTranspose);
			}
		});
		mMinusButton = (Button) layout.findViewById(R.id.TransposeMinus);
		mMinusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTranspose--;
				if (mTranspose <= -12) {
					mMinusButton.setEnabled(false);
				}
				mPlusButton.setEnabled(true);
				setText();
				mPitch = getPitch(mTranspose);
			}
		});
		// Sets the initial button state when the stored value is at either limit; after that the
		// plus and minus handlers keep the value within -12 to 12.
		if (mTranspose >= 12) {
			mPlusButton.setEnabled(false);
		} else if (mTranspose <= -12) {
			mMinusButton.setEnabled(false);
		}
		mTestButton = (Button) layout.findViewById(R.id.PitchTestButton);
		mTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mRunning) {
					mRunning = true;
					// Play the C major scale at the current pitch
					new Thread(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < 8; i++) {
								mSoundPool.play(mSoundIDs[i], 1.0f, 1.0f, 0, 0,
										mPitch);
								try {
									Thread.sleep(400);
								} catch (Exception e) {
								}
							}
							mRunning = false;
						}
					}).start();
				}
			}
		});
		mDefaultButton = (Button) layout.findViewById(R.id.PitchSetDefault);
		mDefaultButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTranspose = 0;
				mPlusButton.setEnabled(true);
				mMinusButton.setEnabled(true);
				setText();
				// Equals getPitch(0), so there is no need to recompute it.
				mPitch = 1.0f;
			}
		});
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// On cancel, mTranspose keeps its unsaved value only until the next dialog reloads it from
		// preferences.
		if (positiveResult) {
			setValue(mTranspose);
		}
		super.onDialogClosed(positiveResult);
	}

	private void setValue(float value) {
		SharedPreferences.Editor ed = mPref.edit();
		ed.putInt(KEY, mTranspose);
		ed.commit();
	}

	private void setText() {
		if (mTranspose == 0) {
			mTextView.setText("0");
		} else if (mTranspose > 0) {
			mTextView.setText("+" + mTranspose);
		} else {
			mTextView.setText(mTranspose + "");
		}
	}

	/**
	 * Multiplies or divides 1.0 by the semitone ratio once per step: 2 gives about 1.1225, 12
	 * about 2.0 and -12 about 0.5, which are the ends of the rate range SoundPool accepts.
	 */
	public static float getPitch(int transpose) {
		float p = 1.0f;
		if (transpose > 0) {
			for (int i = 0; i < transpose; i++) {
				p *= ONE_TRANSPOSE_RATIO;
			}
		} else if (transpose < 0) {
			for (int i = 0, n = -transpose; i < n; i++) {
				p /= ONE_TRANSPOSE_RATIO;
			}
		}
		return p;
	}

}
