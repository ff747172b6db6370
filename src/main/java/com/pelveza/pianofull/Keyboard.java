/*
 * Implements a scrollable on-screen piano as an Android view: it draws the keys, maps touch points
 * to key indices 0..61, plays one SoundPool sample per key, and keeps up to MAX_CHORD held keys in
 * mPressedKeyList so onDraw can highlight them. Tone samples load on a background thread, either
 * from bundled raw resources for preset tones or from MIDI files the app generates. Touched keys
 * can be recorded, and the inner PracticeModePanel scrolls note indicators toward a timing line,
 * plays each note itself or waits for the player. The touch methods and the panel share the
 * next-key fields. updateSize must run before drawing or hit testing, because every geometry field
 * stays zero until then.
 */
package com.pelveza.pianofull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

/**
 * A key index k lies in octave k / 12 at semitone k % 12, where 0, 2, 4, 5, 7, 9 and 11 are white
 * keys and the rest are black. Sample i is loaded from the file named i + 36, so index 0 maps to
 * that file.
 */
class Keyboard extends View
{
	/* config */
	static final int WHITE_KEY_NUM = 36;

	/**
	 * The 36 white keys cover five full octaves (indices 0..59) plus index 60. Index 61 is the
	 * black key to its right, and every caller clamps a hit-test result above 61 down to 61.
	 */
	static final int SOUND_NUM = 62;
	/**
	 * A sixth key held at once still sounds but gets no slot, so it is not highlighted.
	 */
	static final int MAX_CHORD = 5;


	/*** note letters ***/
	private boolean mDisplayLetters;
	private TextPaint mLetterPaint;
	/**
	 * Indexed by white-key position modulo 7, starting at C, so the array needs at least seven
	 * entries.
	 */
	private String[] mNoteLetters;

	/*** other stuff ***/
	private boolean mToneLoading;
	final static String PREF_KEY_TONE = "PREF_KEY_TONE";
	/**
	 * These static keys are filled from string resources in init, so they stay null until the
	 * first Keyboard has been built.
	 */
	static String PREF_KEY_DISPLAY_LETTERS;
	static String PREF_KEY_WHITE_KEY_NUM;
	static String PREF_KEY_VOLUME_ADJUSTMENT;
	static String PREF_KEY_TRANSPOSE;
	static String PREF_KEY_FIX_NOTE_VALUE;
	XPianoFileProcessor mXPianoFileProcessor;
	boolean mPracticeMode;
	/**
	 * Built on first use in setToneFromFile and reused after that. It cannot be cancelled, and the
	 * loader thread dismisses it.
	 */
	AlertDialog mSetToneProgressDialog;	
	boolean mRecording;
	private Context mContext;

	/*** keyboard extern geometry ***/
	NinePatchDrawable mBlackKeyDrawable;
	GradientDrawable mDrawableWhiteKeyPressed;
	GradientDrawable mDrawableBlackKeyPressed;
	/**
	 * mWidth is the full keyboard width (36 white keys) and is wider than the screen. mHeight
	 * includes the scroll-bar strip drawn above the keys.
	 */
	int mWidth, mHeight;
	float mOneOctaveWidth;

	/*** keyboard top level ***/
	int[] mPressedKeyList = new int[MAX_CHORD];
	/**
	 * SoundPool sample id for each key index, or -1 when not loaded. setToneFromFile checks only
	 * entry 0 to decide whether anything is loaded.
	 */
	int[] mSoundIDs;
	/**
	 * Indexed by key index, not by slot. It keeps the last stream started for each key so stopKey
	 * can find it.
	 */
	int[] mStreamIDs = new int[SOUND_NUM];
	Paint mPaintBlackKey;
	Paint mPaintSeparator;
	Bitmap mBmpBlackKey;
	/**
	 * Widens the black-key touch zone past the drawn key on both sides.
	 */
	float mBlackKeyTouchMargin;
	/**
	 * Touches above this height, measured below the scroll bar, are tested against black keys
	 * first.
	 */
	float mBlackKeyTouchRegionY;
	float mBlackKeyWidth;
	float mBlackKeyWidthHalf;
	float mBlackKeyHeight;
	/**
	 * Black keys are not centred on the white-key boundary: 60% of the width lies left of it and
	 * 40% right. With a 100 px white key the black key is 62.5 px wide, so C# spans x 62.5..125.
	 */
	float mBlackKeyLeftFromCenter;
	float mBlackKeyRightFromCenter;
	/**
	 * Playback rate passed to SoundPool.play, taken from the transpose preference.
	 */
	float mPitch;
	SoundPool mSoundPool;
	int mTone;
	boolean mVolumeAdjustment;
	/**
	 * Distance in pixels by which the upper level of the two-level view is shifted left, one
	 * display's worth of white keys.
	 */
	int mTwoLevelScrollStep;
	float mWhiteKeyWidth;
	/**
	 * Number of white keys that fit in one display width. It is static, so it is shared by all
	 * instances; init resets it and loadPreferences overrides it.
	 */
	static int ONE_DISPLAY_WHITE_KEY_NUM = 12;

	/*** full keyboard mini ***/
	float mScrollBarHeight;
	int mDisplayWidth;
	float mMiniBlackKeyHeight;
	float mMiniBlackKeyWidthHalf;
	/**
	 * Overview strip of all 36 white keys. updateSize draws it once and drawFullKeyboard blits it.
	 */
	Bitmap mBmpMiniFullKeyboard;
	float mMiniWhiteKeyWidth;

	/*** practice mode ***/
	PracticeModePanel mPracticeModePanel;

	/*** update tone ***/
	boolean mToneNotLoaded = true;
	/**
	 * When true, preset tones use bundled samples. The flag is also passed to MIDIWriter for
	 * generated tones.
	 */
	boolean mFixNoteValue;
	static String mPrefKeyNoteEntries[];
	KeyboardContainer mContainer;
	boolean mTwoLevelView;
	static final int PRESET_NUM = 49;
	/**
	 * Tone numbers that have bundled sample sets. The position i of a tone in this array selects
	 * block i of consecutive raw resources, and its 49 entries match PRESET_NUM.
	 */
	int[] mPresetTones = {
			0,
			1,2,3,4,8,9,10,11,12,13,
			14,16,17,18,19,20,21,22,24,26,
			30,32,33,36,38,40,41,42,43,47,
			48,50,52,54,56,57,58,62,65,68,
			71,72,73,74,78,79,112,114
	};
	int mPresetToneNum = PRESET_NUM;

	/*** constructor ***/
	public Keyboard(Context context, KeyboardContainer container)
	{
		super(context);
		// init must run before any drawing or touch handling.
		init(context, container);
	}

	/*** constructor helper ***/
	void init(Context context, KeyboardContainer container)
	{
		// These resource strings become the static preference keys read by loadPreferences.
		PREF_KEY_FIX_NOTE_VALUE = getResources().getString(R.string.set_key_fix_note_value);
		PREF_KEY_DISPLAY_LETTERS = getResources().getString(R.string.set_key_display_note_letters);
		PREF_KEY_TRANSPOSE = getResources().getString(R.string.set_key_transpose);
		PREF_KEY_WHITE_KEY_NUM = getResources().getString(R.string.set_key_white_key_num);
		PREF_KEY_VOLUME_ADJUSTMENT = getResources().getString(R.string.set_key_volume_adjustment);
		
		// The static is reset so a value left over from an earlier instance does not leak into
		// this one.
		ONE_DISPLAY_WHITE_KEY_NUM = 12;

		mContainer = container;
		mContext = context;

		// With every id at -1, the first setToneFromFile loads samples even without force.
		mSoundIDs = new int[SOUND_NUM];
		for (int i = 0; i < SOUND_NUM; i++)
			mSoundIDs[i] = -1;
		// At most four streams play at once, fewer than MAX_CHORD.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		// -1 differs from every valid tone, so the first requested tone always counts as a change.
		mTone = -1;

		mBlackKeyDrawable =
				(NinePatchDrawable) context.getResources().getDrawable(R.drawable.blackkey);
		
		mPaintBlackKey = new Paint();
		mPaintBlackKey.setARGB(255, 32, 32, 32);

		mPaintSeparator = new Paint();
		mPaintSeparator.setARGB(255, 0, 0, 0);
		mPaintSeparator.setStyle(Style.STROKE);
		mPaintSeparator.setAntiAlias(true);
		mPaintSeparator.setDither(true);
		mPaintSeparator.setStrokeWidth(2.0f);

		mDrawableWhiteKeyPressed = (GradientDrawable) 
				mContext.getResources().getDrawable(R.drawable.white_key_pressed);
		mDrawableBlackKeyPressed = (GradientDrawable)
				mContext.getResources().getDrawable(R.drawable.black_key_pressed);

		mNoteLetters= mContext.getResources().getStringArray(R.array.note_letters);
		mLetterPaint = new TextPaint();
		mLetterPaint.setColor(Color.DKGRAY);
		mLetterPaint.setDither(true);
		mLetterPaint.setAntiAlias(true);
		mLetterPaint.setTextAlign(Align.CENTER);

		// A new int array holds zeros, which would read as key 0 pressed five times. Clearing the
		// slots to -1 marks them free.
		releaseAllKey();
	}

	/**
	 * Restores the pool after releaseSoundPool, with all ids at -1, and then reapplies
	 * preferences.
	 */
	public void reinit()
	{
		if (mSoundPool == null)
		{
			mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
			for (int i = 0; i < SOUND_NUM; i++)
				mSoundIDs[i] = -1;
		}
		loadPreferences();
	}

	/**
	 * Resetting the ids to -1 makes setToneFromFile treat the samples as not loaded.
	 */
	public void releaseSoundPool()
	{
		if (mSoundPool != null)
		{
			mSoundPool.release();
			mSoundPool = null;
			for (int i = 0; i < SOUND_NUM; i++)
				mSoundIDs[i] = -1;
		}
	}

	/**
	 * Reads transpose, view mode, letters, key count, note-value fixing and volume scaling from
	 * the default shared preferences.
	 */
	public void loadPreferences()
	{		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		int t = pref.getInt(PREF_KEY_TRANSPOSE, 0);
		mPitch = TransposePreference.getPitch(t);
		mTwoLevelView = pref.getBoolean(Main.PREF_KEY_TWO_LEVEL_VIEW, false);
		mDisplayLetters = pref.getBoolean(PREF_KEY_DISPLAY_LETTERS, false);
		int wn = pref.getInt(PREF_KEY_WHITE_KEY_NUM, 12);
		// Two-level view caps the white keys per screen at 17. For example, a stored 20 becomes
		// 17.
		if (mTwoLevelView) //limit white key number to 17 at most
			if (wn > 17)
				wn = 17;
		// mHeight > 0 means updateSize has run, so the geometry is rebuilt now. Otherwise only the
		// static is set, and updateSize reads it later.
		if (mHeight > 0)
			changeOneDisplayWhiteKeyNum(wn);
		else
			ONE_DISPLAY_WHITE_KEY_NUM = wn;

		boolean new_fix = pref.getBoolean(PREF_KEY_FIX_NOTE_VALUE, true);
		// Reloads with force when the fix setting changed or no tone has loaded yet. A plain tone
		// change is handled by setToneFromFile itself.
		if (mFixNoteValue != new_fix || mToneNotLoaded)
		{
			mFixNoteValue = new_fix;
			setToneFromFile(pref.getInt(PREF_KEY_TONE, 0), true);
		}
		mVolumeAdjustment = pref.getBoolean(PREF_KEY_VOLUME_ADJUSTMENT, false);
	}

	/**
	 * Saves the current tone and, if the practice panel exists, its sound, wait and speed
	 * settings. commit writes synchronously.
	 */
	public void savePreferences()
	{
		SharedPreferences pref = 
				PreferenceManager.getDefaultSharedPreferences(mContext);
		Editor editor = pref.edit();
		editor.putInt(PREF_KEY_TONE, mTone);
		if (mPracticeModePanel != null)
		{
            editor.putBoolean(PracticeModePanel.PREF_KEY_PRACTICE_SOUND, mPracticeModePanel.mSound);
            editor.putBoolean(PracticeModePanel.PREF_KEY_PRACTICE_WAIT, mPracticeModePanel.mWait);
            editor.putFloat(PracticeModePanel.PREF_KEY_PRACTICE_PLAYSPEED, mPracticeModePanel.mSpeed);
		}
		editor.commit();
	}

	/*** draw ***/
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Two-level view stacks two half-height copies of the keyboard. The upper copy is scrolled
		// one screen further right than the lower copy.
		if (mTwoLevelView)
		{
			/*** draw upper white and unpressed black keys ***/
			canvas.save();
			// Moves the drawing down below the scroll bar and left by one screen, then halves the
			// height.
			canvas.translate(-mTwoLevelScrollStep, mScrollBarHeight);
			canvas.scale(1.0f, 0.5f);

			drawOneOctave(canvas, 0);
			canvas.translate(mOneOctaveWidth, 0.0f);
			drawOneOctave(canvas, 1);
			canvas.translate(mOneOctaveWidth, 0.0f);
			drawOneOctave(canvas, 2);
			canvas.translate(mOneOctaveWidth, 0.0f);
			drawOneOctave(canvas, 3);
			canvas.translate(mOneOctaveWidth, 0.0f);
			// Key 60 gives 60 / 12 = 5, which drawOneOctave(canvas, 4) never matches, so the
			// highest C is highlighted here at white position 7 of the last octave.
			int i;
			for (i = 0; i < MAX_CHORD; ++i)
				if (mPressedKeyList[i] == 60) //highest C
				{
					mDrawableWhiteKeyPressed.setBounds((int) (mWhiteKeyWidth * 7.0f), 0, (int) (mWhiteKeyWidth * 8.0f), mHeight);
					mDrawableWhiteKeyPressed.draw(canvas);
					break;
				}
			drawOneOctave(canvas, 4);
			canvas.drawLine(mWhiteKeyWidth * 7, 0, mWhiteKeyWidth * 7, mHeight - mScrollBarHeight, mPaintSeparator);
			// Draws the black key for index 61 at the right edge of key 60.
			canvas.drawBitmap(mBmpBlackKey, (int) (mWhiteKeyWidth * 8 - mBlackKeyLeftFromCenter), 0, null);

			// The highlight for index 61 is drawn after the unpressed bitmap so it covers it.
			for (i = 0; i < MAX_CHORD; ++i)
				if (mPressedKeyList[i] == 61) //highest C#
				{
					mDrawableBlackKeyPressed.setBounds((int) (mWhiteKeyWidth * 8.0f - mBlackKeyLeftFromCenter), 0, (int) (mWhiteKeyWidth * 8.0f + mBlackKeyRightFromCenter), (int) mBlackKeyHeight);
					mDrawableBlackKeyPressed.draw(canvas);
				}
			canvas.restore();

			if (mDisplayLetters)
			{
				canvas.save();
				// Letters sit 45% of the way down the keyboard area, near the bottom of the upper
				// level.
				canvas.translate(-mTwoLevelScrollStep, mScrollBarHeight + 0.45f * (mHeight - mScrollBarHeight));
				for (i = 0; i < WHITE_KEY_NUM; ++i)
					canvas.drawText(mNoteLetters[i % 7], i * mWhiteKeyWidth + mWhiteKeyWidth / 2, 0, mLetterPaint);
				canvas.restore();
			}
			// Only this upper pass draws the panel with update true. That pass plays sounds,
			// advances waiting and shows the file name, so each event fires once per frame.
			if (mPracticeMode)
			{
				canvas.save();
				canvas.translate(-mTwoLevelScrollStep, mScrollBarHeight);
				canvas.scale(1.0f, 0.5f);
				mPracticeModePanel.draw(canvas, true);
				canvas.restore();
			}
			/*** draw downer white and unpressed black keys ***/
			canvas.save();
			canvas.translate(0, mScrollBarHeight);
			canvas.scale(1.0f, 0.5f);

			// Inside the half scale, moving by mHeight - mScrollBarHeight moves the real drawing
			// down by half the keyboard area, to the lower level.
			canvas.translate(0, mHeight - mScrollBarHeight);
			canvas.drawLine(0, 0, mWidth, 0, mPaintSeparator);
			drawOneOctave(canvas, 0);
			canvas.translate(mOneOctaveWidth, 0.0f);
			drawOneOctave(canvas, 1);
			canvas.translate(mOneOctaveWidth, 0.0f);
			drawOneOctave(canvas, 2);
			canvas.translate(mOneOctaveWidth, 0.0f);
			drawOneOctave(canvas, 3);
			canvas.translate(mOneOctaveWidth, 0.0f);
			for (i = 0; i < MAX_CHORD; ++i)
				if (mPressedKeyList[i] == 60)
				{
					mDrawableWhiteKeyPressed.setBounds((int) (mWhiteKeyWidth * 7.0f), 0, (int) (mWhiteKeyWidth * 8.0f), mHeight);
					mDrawableWhiteKeyPressed.draw(canvas);
					break;
				}
			drawOneOctave(canvas, 4);
			canvas.drawLine(mWhiteKeyWidth * 7, 0, mWhiteKeyWidth * 7, mHeight, mPaintSeparator);
			canvas.drawBitmap(mBmpBlackKey, (int) (mWhiteKeyWidth * 8 - mBlackKeyLeftFromCenter), 0, null);

			for (i = 0; i < MAX_CHORD; ++i)
				if (mPressedKeyList[i] == 61)
				{
					mDrawableBlackKeyPressed.setBounds((int) (mWhiteKeyWidth * 8.0f - mBlackKeyLeftFromCenter), 0, (int) (mWhiteKeyWidth * 8.0f + mBlackKeyRightFromCenter), (int) mBlackKeyHeight);
					mDrawableBlackKeyPressed.draw(canvas);
				}
			canvas.restore();

			if (mDisplayLetters)
			{
				canvas.save();
				// Letters sit 95% of the way down the keyboard area, near the bottom of the lower
				// level.
				canvas.translate(0, mScrollBarHeight + 0.95f * (mHeight - mScrollBarHeight));
				for (i = 0; i < WHITE_KEY_NUM; ++i)
					canvas.drawText(mNoteLetters[i % 7], i * mWhiteKeyWidth + mWhiteKeyWidth / 2, 0, mLetterPaint);
				canvas.restore();
			}
			if (mPracticeMode)
			{
				canvas.save();
				canvas.translate(0, mScrollBarHeight + 0.5f * (mHeight - mScrollBarHeight));
				canvas.scale(1.0f, 0.5f);				
				// This lower copy only draws indicators, with no sounds, text or wait handling.
				mPracticeModePanel.draw(canvas, false);
				canvas.restore();
			}
		}
		else
		{
			// Single-level view draws the five octaves at full height below the scroll bar.
			canvas.save();
			canvas.translate(0, mScrollBarHeight);

			drawOneOctave(canvas, 0);
			canvas.translate(mOneOctaveWidth, 0.0f);
			drawOneOctave(canvas, 1);
			canvas.translate(mOneOctaveWidth, 0.0f);
			drawOneOctave(canvas, 2);
			canvas.translate(mOneOctaveWidth, 0.0f);
			drawOneOctave(canvas, 3);
			canvas.translate(mOneOctaveWidth, 0.0f);
			int i;
			for (i = 0; i < MAX_CHORD; ++i)
				if (mPressedKeyList[i] == 60)
				{
					mDrawableWhiteKeyPressed.setBounds((int) (mWhiteKeyWidth * 7.0f), 0, (int) (mWhiteKeyWidth * 8.0f), mHeight);
					mDrawableWhiteKeyPressed.draw(canvas);
					break;
				}
			drawOneOctave(canvas, 4);
			canvas.drawLine(mWhiteKeyWidth * 7, 0, mWhiteKeyWidth * 7, mHeight, mPaintSeparator);
			canvas.drawBitmap(mBmpBlackKey, (int) (mWhiteKeyWidth * 8 - mBlackKeyLeftFromCenter), 0, null);

			for (i = 0; i < MAX_CHORD; ++i)
				if (mPressedKeyList[i] == 61)
				{
					mDrawableBlackKeyPressed.setBounds((int) (mWhiteKeyWidth * 8.0f - mBlackKeyLeftFromCenter), 0, (int) (mWhiteKeyWidth * 8.0f + mBlackKeyRightFromCenter), (int) mBlackKeyHeight);
					mDrawableBlackKeyPressed.draw(canvas);
				}
			canvas.restore();

			if (mDisplayLetters)
			{
				canvas.save();
				// Letters are placed at 90% of the view height.
				canvas.translate(0, mHeight - (mHeight / 10));
				for (i = 0; i < WHITE_KEY_NUM; ++i)
					canvas.drawText(mNoteLetters[i % 7], i * mWhiteKeyWidth + mWhiteKeyWidth / 2, 0, mLetterPaint);
				canvas.restore();
			}
			if (mPracticeMode)
			{
				canvas.save();
				canvas.translate(0, mScrollBarHeight);
				// The panel is drawn after the keys so it overlays their upper part.
				mPracticeModePanel.draw(canvas, true);
				canvas.restore();
			}
		}
	}

	/**
	 * Draws white highlights first, then separators, then the black bitmaps, then black
	 * highlights. Black keys must cover white highlights, and pressed black keys must cover their
	 * own bitmaps.
	 */
	void drawOneOctave(Canvas canvas, int octave)
	{
		/*** draw white keys ***/
		int i;
		for (i = 0; i < MAX_CHORD; ++i)
			if (mPressedKeyList[i] / 12 == octave)
			{
				int s = mPressedKeyList[i] % 12;
				// The white semitones 0, 2, 4, 5, 7, 9 and 11 map to white positions 0 to 6.
				if (s == 0)
				{
					mDrawableWhiteKeyPressed.setBounds(0, 0, (int) mWhiteKeyWidth, (int) (mHeight - mScrollBarHeight));
					mDrawableWhiteKeyPressed.draw(canvas);
				}
				else if (s == 2)
				{
					mDrawableWhiteKeyPressed.setBounds((int) (mWhiteKeyWidth * 1), 0, (int) (mWhiteKeyWidth * 2), (int) (mHeight - mScrollBarHeight));
					mDrawableWhiteKeyPressed.draw(canvas);
				}
				else if (s == 4)
				{
					mDrawableWhiteKeyPressed.setBounds((int) (mWhiteKeyWidth * 2), 0, (int) (mWhiteKeyWidth * 3), (int) (mHeight - mScrollBarHeight));
					mDrawableWhiteKeyPressed.draw(canvas);
				}
				else if (s == 5)
				{
					mDrawableWhiteKeyPressed.setBounds((int) (mWhiteKeyWidth * 3), 0, (int) (mWhiteKeyWidth * 4), (int) (mHeight - mScrollBarHeight));
					mDrawableWhiteKeyPressed.draw(canvas);
				}
				else if (s == 7)
				{
					mDrawableWhiteKeyPressed.setBounds((int) (mWhiteKeyWidth * 4), 0, (int) (mWhiteKeyWidth * 5), (int) (mHeight - mScrollBarHeight));
					mDrawableWhiteKeyPressed.draw(canvas);
				}
				else if (s == 9)
				{
					mDrawableWhiteKeyPressed.setBounds((int) (mWhiteKeyWidth * 5), 0, (int) (mWhiteKeyWidth * 6), (int) (mHeight - mScrollBarHeight));
					mDrawableWhiteKeyPressed.draw(canvas);
				}
				else if (s == 11)
				{
					mDrawableWhiteKeyPressed.setBounds((int) (mWhiteKeyWidth * 6), 0, (int) (mWhiteKeyWidth * 7), (int) (mHeight - mScrollBarHeight));
					mDrawableWhiteKeyPressed.draw(canvas);
				}
			}
		// Draws a line at the left edge of each of the seven white keys. The octave's right edge
		// is drawn by the next octave, or by the caller's line at 7 white-key widths.
		for (i = 0; i < 7; ++i)
			canvas.drawLine(mWhiteKeyWidth * i, 0, mWhiteKeyWidth * i, mHeight - mScrollBarHeight, mPaintSeparator);

		/*** draw black keys ***/
		canvas.drawBitmap(mBmpBlackKey, 1 * mWhiteKeyWidth - mBlackKeyLeftFromCenter, 0, null);
		canvas.drawBitmap(mBmpBlackKey, 2 * mWhiteKeyWidth - mBlackKeyLeftFromCenter, 0, null);
		canvas.drawBitmap(mBmpBlackKey, 4 * mWhiteKeyWidth - mBlackKeyLeftFromCenter, 0, null);
		canvas.drawBitmap(mBmpBlackKey, 5 * mWhiteKeyWidth - mBlackKeyLeftFromCenter, 0, null);
		canvas.drawBitmap(mBmpBlackKey, 6 * mWhiteKeyWidth - mBlackKeyLeftFromCenter, 0, null);

		// Pressed black keys use the same offsets as the bitmaps above, so each highlight covers
		// its bitmap exactly.
		for (i = 0; i < MAX_CHORD; ++i)
		{
			if (mPressedKeyList[i] / 12 == octave)
			{
				int s = mPressedKeyList[i] % 12;
				if (s == 1)
				{
					mDrawableBlackKeyPressed.setBounds((int) (1 * mWhiteKeyWidth - mBlackKeyLeftFromCenter), 0, (int) (1 * mWhiteKeyWidth + mBlackKeyRightFromCenter), (int) mBlackKeyHeight);
					mDrawableBlackKeyPressed.draw(canvas);
				}
				else if (s == 3)
				{
					mDrawableBlackKeyPressed.setBounds((int) (mWhiteKeyWidth * 2 - mBlackKeyLeftFromCenter), 0, (int) (mWhiteKeyWidth * 2 + mBlackKeyRightFromCenter), (int) mBlackKeyHeight);
					mDrawableBlackKeyPressed.draw(canvas);
				}
				else if (s == 6)
				{
					mDrawableBlackKeyPressed.setBounds((int) (mWhiteKeyWidth * 4 - mBlackKeyLeftFromCenter), 0, (int) (mWhiteKeyWidth * 4 + mBlackKeyRightFromCenter), (int) mBlackKeyHeight);
					mDrawableBlackKeyPressed.draw(canvas);
				}
				else if (s == 8)
				{
					mDrawableBlackKeyPressed.setBounds((int) (mWhiteKeyWidth * 5 - mBlackKeyLeftFromCenter), 0, (int) (mWhiteKeyWidth * 5 + mBlackKeyRightFromCenter), (int) mBlackKeyHeight);
					mDrawableBlackKeyPressed.draw(canvas);
				}
				else if (s == 10)
				{
					mDrawableBlackKeyPressed.setBounds((int) (mWhiteKeyWidth * 6 - mBlackKeyLeftFromCenter), 0, (int) (mWhiteKeyWidth * 6 + mBlackKeyRightFromCenter), (int) mBlackKeyHeight);
					mDrawableBlackKeyPressed.draw(canvas);
				}			
			}
		}
		super.onDraw(canvas);
	}

	void drawFullKeyboard(Canvas canvas)
	{
		// Blits the strip built in updateSize. It is blank until updateSize has run.
		canvas.drawBitmap(mBmpMiniFullKeyboard, 0, 0, null);
	}

	/*** play sound when keys are touched ***/
	void playTouchedKey(int x, int y)
	{
		// Plays the key under a touch-down point. It does nothing while the pool is released, for
		// example between releaseSoundPool and reinit.
		if (mSoundPool != null)
		{
			// getTouchedKey can return up to 62 or more when x passes the last C, so the index is
			// clamped to 61. A result of -1 means no key.
			int k = getTouchedKey(x, y);
			if (k >= SOUND_NUM)
				k = SOUND_NUM - 1;
			if (k >= 0)
			{
				// Recording logs the key index only.
				if (mRecording)
					mXPianoFileProcessor.addKey(k);
				float vol;
				// Lower keys play louder: k = 0 gives 0.1 + 0.9 * 62 / 62 = 1.0, and k = 61 gives
				// about 0.115.
				if (mVolumeAdjustment)
					vol = 0.1f + 0.9f * (SOUND_NUM - k) / SOUND_NUM;
				else
					vol = 1.0f;
				// Plays the sample once (loop 0) at priority 1 with playback rate mPitch.
				int s =
						mSoundPool.play(mSoundIDs[k], vol, vol, 1, 0, mPitch);	
				// The first free slot takes the key and its stream id. If all five slots are full,
				// the note sounds untracked.
				for (int i = 0; i < MAX_CHORD; ++i)
					if (mPressedKeyList[i] < 0)
					{
						mStreamIDs[k] = s;
						mPressedKeyList[i] = k;
						break;
					}
				// If this key is the one the practice panel expects, its event is marked done and
				// the expectation moves to the next event, or to -1 after the last.
				if (mPracticeModePanel != null && mPracticeModePanel.mNextKey == k)
				{
					int id = mPracticeModePanel.mNextKeyId;
					mPracticeModePanel.mSoundDone[id] = true;
					if (mPracticeModePanel.mNextKeyId < mPracticeModePanel.mEventNum - 1)
					{
						mPracticeModePanel.mNextKeyId = id + 1;
						mPracticeModePanel.mNextKey = mPracticeModePanel.mKeys[id + 1];
					}
					else
						mPracticeModePanel.mNextKeyId = mPracticeModePanel.mNextKey = -1;
					
					// In wait mode the panel clock stopped at this event, so hitting it restarts
					// playback.
					if (mPracticeModePanel.mWaiting)
					{
						mPracticeModePanel.mWaiting = false;
						mPracticeModePanel.resume();
					}
				}
			}
		}
	}

	/**
	 * Handles a finger sliding across keys: it plays only when the point reaches a key that is not
	 * already held.
	 */
	void playTouchedKeyWithMove(int x, int y)
	{
		if (mSoundPool != null)
		{
			int k = getTouchedKey(x, y);
			if (k >= SOUND_NUM)
				k = SOUND_NUM - 1;
			// Returns when the key is already held, so small moves within a key do not retrigger
			// it. A miss (-1) also equals a free slot, so misses return here too.
			for (int i = 0; i < MAX_CHORD; ++i)
				if (mPressedKeyList[i] == k)
					return;
			if (k >= 0)
			{
				if (mRecording)
					mXPianoFileProcessor.addKey(k);
				float vol;
				if (mVolumeAdjustment)
					vol = 0.1f + 0.9f * (SOUND_NUM - k) / SOUND_NUM;
				else
					vol = 1.0f;
				int s =
						mSoundPool.play(mSoundIDs[k], vol, vol, 1, 0, mPitch);	
				for (int i = 0; i < MAX_CHORD; ++i)
					if (mPressedKeyList[i] < 0)
					{
						mStreamIDs[k] = s;
						mPressedKeyList[i] = k;
						break;
					}
				if (mPracticeModePanel != null && mPracticeModePanel.mNextKey == k)
				{
					int id = mPracticeModePanel.mNextKeyId;
					mPracticeModePanel.mSoundDone[id] = true;
					if (mPracticeModePanel.mNextKeyId < mPracticeModePanel.mEventNum - 1)
					{
						mPracticeModePanel.mNextKeyId = id + 1;
						mPracticeModePanel.mNextKey = mPracticeModePanel.mKeys[id + 1];
					}
					else
						mPracticeModePanel.mNextKeyId = mPracticeModePanel.mNextKey = -1;
					
					if (mPracticeModePanel.mWaiting)
					{
						mPracticeModePanel.mWaiting = false;
						mPracticeModePanel.resume();
					}
				}
			}
		}
	}

	void stopKey(int key)
	{
		// Stops the stream recorded for this key index but leaves its slot, and so its highlight,
		// as it is.
		if (mSoundPool != null)
			mSoundPool.stop(mStreamIDs[key]);
	}

	void stopKey(int x, int y)
	{
		// Stops the sound and frees every slot holding the key under the point.
		int k = getTouchedKey(x, y);
		if (k >= SOUND_NUM)
			k = SOUND_NUM - 1;
		for (int i = 0; i < MAX_CHORD; ++i)
			if (mPressedKeyList[i] == k)
			{
				mSoundPool.stop(mStreamIDs[k]);
				mPressedKeyList[i] = -1;
			}
	}

	/**
	 * Stops each held key's stream and frees its slot. The slots are cleared even when the pool is
	 * gone.
	 */
	void stopAllKey()
	{
		for (int i = 0; i < MAX_CHORD; ++i)
			if (mPressedKeyList[i] >= 0)
			{
				if (mSoundPool != null)
					mSoundPool.stop(mStreamIDs[mPressedKeyList[i]]);
				mPressedKeyList[i] = -1;
			}
	}

	/**
	 * Frees the slot but does not stop the stream, so the note rings on after the finger lifts.
	 */
	void releaseKey(int x, int y)
	{
		if (mSoundPool != null)
		{
			int k = getTouchedKey(x, y);
			if (k >= SOUND_NUM)
				k = SOUND_NUM - 1;
			for (int i = 0; i < MAX_CHORD; ++i)
				if (mPressedKeyList[i] == k)
				{
					mPressedKeyList[i] = -1;
				}
		}
	}

	void releaseAllKey()
	{
		// -1 marks a slot free, as every slot check in this class expects.
		for (int i = 0; i < MAX_CHORD; ++i)
			mPressedKeyList[i] = -1;
	}

	/**
	 * Marks a key as held for highlighting without playing it. A miss stores -1, which leaves the
	 * slot free.
	 */
	void pressKey(int x, int y)
	{
		int k = getTouchedKey(x, y);
		if (k >= SOUND_NUM)
			k = SOUND_NUM - 1;
		for (int i = 0; i < MAX_CHORD; ++i)
			if (mPressedKeyList[i] < 0)
			{
				mPressedKeyList[i] = k;
				break;
			}
	}

	int[] getPressedKeyList()
	{
		// Returns the live array, so callers see and can change the held keys directly.
		return mPressedKeyList;
	}

	/**
	 * Maps a view coordinate to a key index, or -1. The octave comes from x / mOneOctaveWidth, and
	 * the rest of x picks the key within that octave.
	 */
	int getTouchedKey(int x, int y)
	{
		int k = -1;
		int base;
		if (mTwoLevelView)
		{
			// the upper level shows the keyboard shifted by one screen
			if (y <= mScrollBarHeight + (mHeight - mScrollBarHeight) / 2.0f)
				x += mTwoLevelScrollStep;

			// Compound assignment truncates: x %= float computes in float, then stores into int.
			base = (int)(x / mOneOctaveWidth) * 12;
			x %= mOneOctaveWidth;

			// Each half-height level has its own black-key band, the top mBlackKeyTouchRegionY / 2
			// of that level. Touches below the band in either level test white keys only.
			float by = mBlackKeyTouchRegionY / 2.0f;
			float a = (mHeight - mScrollBarHeight) / 2.0f;
			if (y >= mScrollBarHeight + by && y <= mScrollBarHeight + a ||
					y >= mScrollBarHeight + a + by)
			{
				if (x < mWhiteKeyWidth) 		//C
					k = base + 0;
				else if (x < mWhiteKeyWidth * 2) //D
					k = base + 2;
				else if (x < mWhiteKeyWidth * 3) //E
					k = base + 4;
				else if (x < mWhiteKeyWidth * 4) //F
					k = base + 5;
				else if (x < mWhiteKeyWidth * 5) //G
					k = base + 7;
				else if (x < mWhiteKeyWidth * 6) //A
					k = base + 9;
				else if (x < mWhiteKeyWidth * 7) //B
					k = base + 11;
			}
			else
			{
				if (x < mWhiteKeyWidth) 		//C
				{
					// Black-key zones run from boundary - left - margin to boundary + right +
					// margin. With a 100 px white key, C# is hit for x 50..137.5, wider than its
					// drawn 62.5..125.
					if ((x >= mWhiteKeyWidth - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin)) //Cis or Db
					{
						k = base + 1;
					}
					else
					{
						k = base + 0;
					}
				}
				else if (x < mWhiteKeyWidth * 2)	//D
				{
					if ((x <= mWhiteKeyWidth * 1 + mBlackKeyRightFromCenter + mBlackKeyTouchMargin)) //Cis or Db
					{
						k = base + 1;
					}
					else if ((x >= mWhiteKeyWidth * 2 - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin)) //Dis or Eb
					{
						k = base + 3;
					}
					else
					{
						k = base + 2;
					}
				}
				else if (x < mWhiteKeyWidth * 3)	//E
				{
					if ((x <= mWhiteKeyWidth * 2 + mBlackKeyRightFromCenter + mBlackKeyTouchMargin)) //Dis or Eb
					{
						k = base + 3;
					}
					else
					{
						k = base + 4;
					}
				}
				else if (x < mWhiteKeyWidth * 4)	//F
				{
					if ((x >= mWhiteKeyWidth * 4 - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin)) //Fis or Gb
					{
						k = base + 6;
					}
					else
					{
						k = base + 5;
					}
				}
				else if (x < mWhiteKeyWidth * 5)	//G
				{
					if ((x <= mWhiteKeyWidth * 4 + mBlackKeyRightFromCenter + mBlackKeyTouchMargin)) //Fis or Gb
					{
						k = base + 6;
					}
					else if ((x >= mWhiteKeyWidth * 5 - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin)) //Gis or Ab
					{
						k = base + 8;
					}
					else
					{
						k = base + 7;
					}
				}
				else if (x < mWhiteKeyWidth * 6)	//A
				{
					if ((x <= mWhiteKeyWidth * 5 + mBlackKeyRightFromCenter + mBlackKeyTouchMargin)) //Gis or Ab
					{
						k = base + 8;
					}
					else if ((x >= mWhiteKeyWidth * 6 - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin)) //Ais or Bb
					{
						k = base + 10;
					}
					else
					{
						k = base + 9;
					}
				}
				else if (x < mWhiteKeyWidth * 7)	//B
				{
					if ((x <= mWhiteKeyWidth * 6 + mBlackKeyRightFromCenter + mBlackKeyTouchMargin)) //Ais or Bb
					{
						k = base + 10;
					}
					else
					{
						k = base + 11;
					}
				}
			}
		}
		else
		{
			base = (int)(x / mOneOctaveWidth) * 12;
			x %= mOneOctaveWidth;

			// Single-level view: touches above the black-key region's lower edge check black keys
			// first, and touches below it test white keys only.
			if (y < mBlackKeyTouchRegionY + mScrollBarHeight)
			{
				if (x < mWhiteKeyWidth) 		//C
				{
					if ((x >= mWhiteKeyWidth - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin)) //Cis or Db
					{
						k = base + 1;
					}
					else
					{
						k = base + 0;
					}
				}
				else if (x < mWhiteKeyWidth * 2)	//D
				{
					if ((x <= mWhiteKeyWidth * 1 + mBlackKeyRightFromCenter + mBlackKeyTouchMargin)) //Cis or Db
					{
						k = base + 1;
					}
					else if ((x >= mWhiteKeyWidth * 2 - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin)) //Dis or Eb
					{
						k = base + 3;
					}
					else
					{
						k = base + 2;
					}
				}
				else if (x < mWhiteKeyWidth * 3)	//E
				{
					if ((x <= mWhiteKeyWidth * 2 + mBlackKeyRightFromCenter + mBlackKeyTouchMargin)) //Dis or Eb
					{
						k = base + 3;
					}
					else
					{
						k = base + 4;
					}
				}
				else if (x < mWhiteKeyWidth * 4)	//F
				{
					if ((x >= mWhiteKeyWidth * 4 - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin)) //Fis or Gb
					{
						k = base + 6;
					}
					else
					{
						k = base + 5;
					}
				}
				else if (x < mWhiteKeyWidth * 5)	//G
				{
					if ((x <= mWhiteKeyWidth * 4 + mBlackKeyRightFromCenter + mBlackKeyTouchMargin)) //Fis or Gb
					{
						k = base + 6;
					}
					else if ((x >= mWhiteKeyWidth * 5 - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin)) //Gis or Ab
					{
						k = base + 8;
					}
					else
					{
						k = base + 7;
					}
				}
				else if (x < mWhiteKeyWidth * 6)	//A
				{
					if ((x <= mWhiteKeyWidth * 5 + mBlackKeyRightFromCenter + mBlackKeyTouchMargin)) //Gis or Ab
					{
						k = base + 8;
					}
					else if ((x >= mWhiteKeyWidth * 6 - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin)) //Ais or Bb
					{
						k = base + 10;
					}
					else
					{
						k = base + 9;
					}
				}
				else if (x < mWhiteKeyWidth * 7)	//B
				{
					if ((x <= mWhiteKeyWidth * 6 + mBlackKeyRightFromCenter + mBlackKeyTouchMargin)) //Ais or Bb
					{
						k = base + 10;
					}
					else
					{
						k = base + 11;
					}
				}
			}
			else 
			{
				// Below the black keys, only the white-key column decides.
				if (x < mWhiteKeyWidth) 		//C
					k = base + 0;
				else if (x < mWhiteKeyWidth * 2) //D
					k = base + 2;
				else if (x < mWhiteKeyWidth * 3) //E
					k = base + 4;
				else if (x < mWhiteKeyWidth * 4) //F
					k = base + 5;
				else if (x < mWhiteKeyWidth * 5) //G
					k = base + 7;
				else if (x < mWhiteKeyWidth * 6) //A
					k = base + 9;
				else if (x < mWhiteKeyWidth * 7) //B
					k = base + 11;
			}
		}
		return k;
	}


	/**
	 * Takes the display width w, full height h, scroll-bar height sch and overview-strip width
	 * scw. It derives all key geometry, rebuilds the black-key and overview bitmaps, and sets the
	 * measured size.
	 */
	public void updateSize(int w, int h, int sch, int scw)
	{
		//Setup keyboard geometry metrics
		mDisplayWidth = w;
		mScrollBarHeight = sch;
		mHeight = h;
		// This is integer division before the float store. For example, 1280 / 12 gives 106, so
		// the keyboard is 106 * 36 = 3816 px wide and the scroll step is 1272.
		mWhiteKeyWidth = w / ONE_DISPLAY_WHITE_KEY_NUM; 
		mOneOctaveWidth = mWhiteKeyWidth * 7;
		mBlackKeyWidth = mWhiteKeyWidth / 1.6f;
		mBlackKeyWidthHalf = mBlackKeyWidth / 2;
		mBlackKeyLeftFromCenter = mBlackKeyWidth * 0.6f;
		mBlackKeyRightFromCenter = mBlackKeyWidth * 0.4f;
		mBlackKeyTouchMargin = mBlackKeyWidth * 0.2f;
		// Black keys and the black-key touch region both take half the full height, scroll bar
		// included.
		mBlackKeyHeight = mHeight / 2.0f;
		mBlackKeyTouchRegionY = mHeight / 2.0f;
		mWidth = (int) (mWhiteKeyWidth * WHITE_KEY_NUM);
		mMiniWhiteKeyWidth = scw / (float) WHITE_KEY_NUM;
		mMiniBlackKeyWidthHalf = (mMiniWhiteKeyWidth / 1.8f)/2;
		mMiniBlackKeyHeight = sch / 1.8f;
		mTwoLevelScrollStep = (int) (mWhiteKeyWidth * ONE_DISPLAY_WHITE_KEY_NUM);

		// Renders the nine-patch once into a bitmap, so drawing uses a plain bitmap blit for every
		// black key.
		mBmpBlackKey = Bitmap.createBitmap((int)mBlackKeyWidth, (int)mBlackKeyHeight, Bitmap.Config.ARGB_8888);
		Canvas blackKeyCanvas = new Canvas(mBmpBlackKey);
		mBlackKeyDrawable.setBounds(0, 0, (int)mBlackKeyWidth, (int)mBlackKeyHeight);
		mBlackKeyDrawable.draw(blackKeyCanvas);

		/*** full keyboard mini ***/		
		{
			// The overview strip is scw by sch, with each of the 36 white keys given scw / 36 px.
			mBmpMiniFullKeyboard = 
					Bitmap.createBitmap(scw, sch, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mBmpMiniFullKeyboard);
			// Draws 37 lines, the left edge of each white key plus the right edge of the last.
			for (int i = 0; i < WHITE_KEY_NUM + 1; ++i)
				canvas.drawLine(i * mMiniWhiteKeyWidth, 0, i * mMiniWhiteKeyWidth, mScrollBarHeight, mPaintSeparator);

			// Black keys repeat every seven white boundaries at offsets 1, 2, 4, 5 and 6, as in
			// drawOneOctave.
			canvas.drawRect(1 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 1 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(2 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 2 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(4 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 4 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(5 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 5 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(6 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 6 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);

			canvas.drawRect(8 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 8 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(9 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 9 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(11 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 11 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(12 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 12 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(13 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 13 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);

			canvas.drawRect(15 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 15 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(16 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 16 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(18 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 18 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(19 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 19 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(20 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 20 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);

			canvas.drawRect(22 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 22 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(23 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 23 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(25 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 25 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(26 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 26 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(27 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 27 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);

			canvas.drawRect(29 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 29 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(30 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 30 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(32 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 32 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(33 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 33 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
			canvas.drawRect(34 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 34 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);

			// Boundary 36 is the right edge of the strip, the black key for index 61.
			canvas.drawRect(36 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 36 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);

			Paint centerPaint = new Paint();
			centerPaint.setARGB(255, 32, 32, 128);
			centerPaint.setAntiAlias(true);
			centerPaint.setDither(true);
			// Marks the centre of white key 14. Since 14 / 7 = 2, that is the C starting the third
			// octave.
			canvas.drawCircle(14 * mMiniWhiteKeyWidth + mMiniWhiteKeyWidth / 2, 0.8f * sch, mMiniWhiteKeyWidth / 3.5f, centerPaint);
		}

		mLetterPaint.setTextSize(mWhiteKeyWidth / 3);
		if (mPracticeModePanel != null)
			mPracticeModePanel.updateSize();
		// The view reports the whole keyboard width, so the container has to scroll it.
		setMeasuredDimension(mWidth, h);
	}

	/**
	 * Rebuilds only the width-dependent geometry. Heights and the overview strip stay as
	 * updateSize left them, so updateSize must have run first.
	 */
	public void changeOneDisplayWhiteKeyNum(int num)
	{
		ONE_DISPLAY_WHITE_KEY_NUM = num;
		mWhiteKeyWidth = mDisplayWidth / ONE_DISPLAY_WHITE_KEY_NUM; 
		mOneOctaveWidth = mWhiteKeyWidth * 7;
		mBlackKeyWidth = mWhiteKeyWidth / 1.6f;
		mBlackKeyWidthHalf = mBlackKeyWidth / 2;
		mBlackKeyLeftFromCenter = mBlackKeyWidth * 0.6f;
		mBlackKeyRightFromCenter = mBlackKeyWidth * 0.4f;
		mBlackKeyTouchMargin = mBlackKeyWidth * 0.2f;
		mWidth = (int) (mWhiteKeyWidth * WHITE_KEY_NUM);
		mTwoLevelScrollStep = (int) (mWhiteKeyWidth * ONE_DISPLAY_WHITE_KEY_NUM);

		mBmpBlackKey = Bitmap.createBitmap((int)mBlackKeyWidth, (int)mBlackKeyHeight, Bitmap.Config.ARGB_8888);		
		Canvas canvas = new Canvas(mBmpBlackKey);
		mBlackKeyDrawable.setBounds(0, 0, (int)mBlackKeyWidth, (int)mBlackKeyHeight);		
		mBlackKeyDrawable.draw(canvas);
		
		mLetterPaint.setTextSize(mWhiteKeyWidth / 3);

		setMeasuredDimension(mWidth, mHeight);
		// The container's scroll cursor depends on mWidth, so it is refreshed after the width
		// changes.
		mContainer.updateScrollCursor();
		if (mPracticeModePanel != null)
			mPracticeModePanel.updateSize();
	}
	
	/**
	 * Ignores the parent's constraints and always asks for the full keyboard size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(mWidth, mHeight);
	}

	/*** change tone ***/
	public void setToneFromFile(final int tone, boolean force)
	{
		// Calls made while a load is running, or with a tone of 128 or more, are ignored.
		if (!mToneLoading && tone < 128)
		{
			// Reloads only for a new tone, when no samples are loaded, or when forced.
			if (mTone != tone || mSoundIDs[0] == -1 || force)
			{
				// The flag is set on the calling thread before the loader starts, so a second call
				// meanwhile is rejected.
				mToneLoading = true;
				mTone = tone;

				if (mSetToneProgressDialog == null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(R.string.set_tone);
					builder.setCancelable(false);
					mSetToneProgressDialog = builder.create();
				}		
				mSetToneProgressDialog.show();
				Thread t = new Thread(new Runnable() {
					public void run()
					{
						boolean built_in_tone = false;

						// When samples already exist, the pool is released and rebuilt so the old
						// samples are dropped before loading new ones.
						if (mSoundIDs[0] != -1)
						{
							if (mSoundPool != null)
								mSoundPool.release();
							mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
							if (mSoundPool == null)
								mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
						}

						int i, j;
						// Preset lookup: with fixing on, tone 8 is found at position 4, so base =
						// 4 * 62 = 248 and samples come from the resource id tone000_120_36 plus
						// 248 to 309.
						if (mFixNoteValue)
							for (i = 0; i < mPresetToneNum; ++i)
								if (mTone == mPresetTones[i])
								{
									int base = i * SOUND_NUM;
									// built-in sounds are consecutive resources, SOUND_NUM per preset tone
									for (j = 0; j < SOUND_NUM; ++j)
										mSoundIDs[j] = mSoundPool.load(mContext, R.raw.tone000_120_36 + base + j, 1);
									built_in_tone = true;
									break;
								}
						if (!built_in_tone)
						{
							// On the first load no files are generated, so the existing files in
							// the data folder are loaded as they are.
							if (!mToneNotLoaded)
								MIDIWriter.createMIDIFiles((byte)tone, 36, 97, mFixNoteValue);
							for (i = 0; i < SOUND_NUM; ++i)
								mSoundIDs[i] = mSoundPool.load(Main.APP_DATA_FOLDER + (i + 36) + ".mid", 1);
						}
						// Clearing mToneLoading lets the next tone request through.
						mToneLoading = false;
						mToneNotLoaded = false;
						mSetToneProgressDialog.dismiss();
					}
				});
				t.start();
			}
		}
	}

	public int getTone()
	{
		return mTone;
	}

	/**
	 * Recording is refused in practice mode and returns false. The file processor is created
	 * lazily, and a new file starts only when not already recording.
	 */
	public boolean startRecording()
	{
		boolean ok = true;
		if (mPracticeMode)
		{
			Toast.makeText(mContext, "Please quit Practice Mode", Toast.LENGTH_LONG).show();
			ok = false;
		}
		else
		{
			if (mXPianoFileProcessor == null)
				mXPianoFileProcessor = new XPianoFileProcessor();
			if (!mRecording)
			{
				mXPianoFileProcessor.createNew();
				mRecording = true;
			}
		}
		return ok;
	}

	/**
	 * Ends recording through the processor, but only if recording is on.
	 */
	public void stopRecording()
	{
		if (mRecording)
		{
			mRecording = false;
			mXPianoFileProcessor.stopCreating();
		}
	}
	
	public boolean isRecording()
	{
		return mRecording;
	}

	public boolean isToneLoading()
	{
		return mToneLoading;
	}

	/**
	 * The panel and file processor are created lazily on first use. invalidate redraws so the
	 * panel appears at once.
	 */
	public void startPractice()
	{
		mPracticeMode = true;
		if (mPracticeModePanel == null)
		{
			mPracticeModePanel = new PracticeModePanel();
			if (mXPianoFileProcessor == null)
				mXPianoFileProcessor = new XPianoFileProcessor();
			mPracticeModePanel.updateSize();
		}
		this.invalidate();
	}
	
	/**
	 * Setting the panel's stop flag also ends its refresh thread, if one is running.
	 */
	public void stopPractice()
	{
		mPracticeMode = false;
		if (mPracticeModePanel != null)
		{
			mPracticeModePanel.stop();
		}
		this.invalidate();
	}
	
	/**
	 * Builds the panel without entering practice mode, so its settings and loading are available
	 * beforehand.
	 */
	public void createPracticePanel()
	{
		if (mPracticeModePanel == null)
		{
			mPracticeModePanel = new PracticeModePanel();
			if (mXPianoFileProcessor == null)
				mXPianoFileProcessor = new XPianoFileProcessor();
			mPracticeModePanel.updateSize();
		}
	}

	/**
	 * Practice playback: events (key index, time in ms) fall from the top of the panel toward a
	 * timing line. Each is played, or awaited, when its indicator reaches the line.
	 */
	class PracticeModePanel
	{
		/**
		 * Look-ahead window in ms: events up to this far ahead are shown.
		 */
		final static int INDICATOR_DISPLAY_TIME = 2000;
		/**
		 * mElapsedTime is the song position kept across pauses, and mStartTime equals the wall
		 * clock minus that position. mHeight is one third of the keyboard height.
		 */
		int mStartTime, mElapsedTime, mCurrentTime, mHeight, mTimingLineHeight, mIndicatorHeight;
		/**
		 * Each refresh-loop pass posts this to the UI thread to redraw the keyboard.
		 */
		final Runnable invalidate =  new Runnable()
		{
			public void run()
			{
				Keyboard.this.invalidate();
			}
		};
		/**
		 * mNextKey and mNextKeyId name the event the player should hit next.
		 * Keyboard.playTouchedKey advances them.
		 */
		int mEventNum, mNextKey, mNextKeyId;
		int[] mTimesOriginal, mTimes, mKeys;
		Bitmap mTimingIndicatorForBlackKey, mTimingIndicatorForWhiteKey;
		Bitmap mTimingIndicatorForBlackKeyDone, mTimingIndicatorForWhiteKeyDone;
		Paint mPanelSeparater, mTimingLinePaint, mScaleSeparater;
		TextPaint mFileNamePaint, mFileNamePaintTwoView;
		/**
		 * Int arithmetic gives 0x99000000, black with alpha 0x99, so the keys show through the
		 * panel.
		 */
		int mBackgroundColor = 0xFF000000  - 0x66 * 0x1000000;
		/**
		 * Index where each draw starts scanning. Events before it are already past.
		 */
		int mCurrentEvent;
		/**
		 * Volatile because the refresh thread reads mStop and the UI thread writes it.
		 */
		volatile boolean mStop, mUpdate;
		boolean[] mSoundDone;
		boolean mSound, mWait, mPause;
		float mSpeed;
		final static String PREF_KEY_PRACTICE_SOUND = "PREF_KEY_PRACTICE_SOUND";
		/**
		 * The stored key strings differ from the constant names, and changing them would lose
		 * saved settings.
		 */
		final static String PREF_KEY_PRACTICE_WAIT = "PREF_KEY_PREF_WAIT";
		final static String PREF_KEY_PRACTICE_PLAYSPEED = "REF_KEY_PRACTIVE_PLAY_SPEED";
		ImageButton mPlayPauseButton;
		boolean mWaiting;
		/**
		 * The file-name text position is derived from the text size in the constructor.
		 */
		int mFileNameY, mFileNameX, mFileNameYTwoView;
		
		PracticeModePanel()
		{
			mScaleSeparater = new Paint();
			mScaleSeparater.setARGB(255, 0, 0, 0);
			mPanelSeparater = new Paint();
			mPanelSeparater.setARGB(255, 255, 255, 255);
			mTimingLinePaint = new Paint();
			mTimingLinePaint.setARGB(160, 255, 0, 0);
			mTimingLinePaint.setStrokeWidth(2);
			mFileNamePaint = new TextPaint();
			mFileNamePaint.setARGB(220, 255, 255, 255);
			mFileNamePaint.setAntiAlias(true);
			mFileNamePaint.setDither(true);
			mFileNamePaint.setTextSize(mContext.getResources().getDimension(R.dimen.file_name_text));
			mFileNamePaint.setTextAlign(Align.LEFT);
			mFileNamePaintTwoView = new TextPaint(mFileNamePaint);
			mFileNamePaintTwoView.setTextSize(mFileNamePaint.getTextSize() * 0.75f);
			mFileNameY = (int)(mFileNamePaint.getTextSize() * 1.2); 
			mFileNameYTwoView = (int)(mFileNamePaintTwoView.getTextSize() * 1.1);
			mFileNameX = (int)(mFileNamePaint.getTextSize() * 0.5);
			// One done flag per event, sized to the processor's event limit.
			mSoundDone = new boolean[XPianoFileProcessor.MAX_EVENT_NUM];
			
			SharedPreferences pref = 
					PreferenceManager.getDefaultSharedPreferences(mContext);
			mSound = pref.getBoolean(PREF_KEY_PRACTICE_SOUND, true);
			mWait = pref.getBoolean(PREF_KEY_PRACTICE_WAIT, false);
			mSpeed = pref.getFloat(PREF_KEY_PRACTICE_PLAYSPEED, 1.0f);
		}
		
		void setPlayPauseButton(ImageButton btn)
		{
			mPlayPauseButton = btn;
		}
		
		/**
		 * Draws the panel and, when update is true, runs the playback logic. The second argument
		 * is false for the lower copy in two-level view.
		 */
		void draw(Canvas canvas, boolean update)
		{
            canvas.save();
            canvas.clipRect(0, 0, mWidth, mHeight);
			canvas.drawColor(mBackgroundColor);
            canvas.drawLine(0, mTimingLineHeight, mWidth, mTimingLineHeight, mTimingLinePaint);
            // While the clock runs, the current position is the time since mStartTime. While
            // paused, mCurrentTime keeps its last value.
            if (mUpdate)
            	mCurrentTime = (int) (System.currentTimeMillis() - mStartTime);
            // Adding the container's scroll offset keeps the text at the left edge of the visible
            // part.
            int scrollX = mContainer.getScrollX();
            if (mTwoLevelView)
            {
                if (update)
                {
                	canvas.save();
                	// Shifts the text by the display width, offsetting the upper level's leftward
                	// shift, and scales y by 2 to undo the half-height scale.
                	canvas.translate(mDisplayWidth, 0.0f);
                	canvas.scale(1.0f, 2.0f);
                	if (mXPianoFileProcessor.getFileName() != null)
                		canvas.drawText(mXPianoFileProcessor.getFileName(), mFileNameX + scrollX, mFileNameYTwoView, mFileNamePaintTwoView);
                    // The total length is divided by speed. For example, a last event at 30000 ms
                    // played at speed 1.5 shows 20.0.
                    if (mStop)
                    	canvas.drawText(String.format("0 / %.1f", mXPianoFileProcessor.getLastEventTime() / 1000.0 / mSpeed), mFileNameX + scrollX, mFileNameYTwoView * 2, mFileNamePaintTwoView);
                    else
                    	canvas.drawText(String.format("%.1f / %.1f", mCurrentTime / 1000.0, mXPianoFileProcessor.getLastEventTime() / 1000.0 / mSpeed), mFileNameX + scrollX, mFileNameYTwoView * 2, mFileNamePaintTwoView);
                	canvas.restore();
                }
            }
            else
            {
    			if (mXPianoFileProcessor.getFileName() != null)
		    		canvas.drawText(mXPianoFileProcessor.getFileName(), mFileNameX + scrollX, mFileNameY, mFileNamePaint);
                if (mStop)
                	canvas.drawText(String.format("0 / %.1f", mXPianoFileProcessor.getLastEventTime() / 1000.0 / mSpeed), mFileNameX + scrollX, mFileNameY * 2, mFileNamePaint);
                else
                	canvas.drawText(String.format("%.1f / %.1f", mCurrentTime / 1000.0, mXPianoFileProcessor.getLastEventTime() / 1000.0 / mSpeed), mFileNameX + scrollX, mFileNameY * 2, mFileNamePaint);
            }

			// The early break below relies on mTimes ascending.
			for (int i = mCurrentEvent; i < mEventNum; ++i)
			{
				//skip past events
				if (mTimes[i] < mCurrentTime)
				{
					// Moves the scan start past events already played. When the last event is
					// past, mStop ends the refresh thread.
					mCurrentEvent = i;
					if (mCurrentEvent == mEventNum - 1)
					{
						mStop = true;
						break;
					}
				}
				else
				{
					if (mTimes[i] >= mCurrentTime && mTimes[i] <= mCurrentTime + INDICATOR_DISPLAY_TIME)
					{
						// Indicators fall as time passes. With mHeight 200 and an event 500 ms
						// ahead, y = 200 - 200 * 500 / 2000 = 150, and an event due now sits at
						// the bottom.
						int y = mHeight - (mHeight * (mTimes[i] - mCurrentTime)) / INDICATOR_DISPLAY_TIME;
						
						//play sound
						if (update && y + mIndicatorHeight >= mTimingLineHeight && mSoundDone[i] == false)
						{
							// Keys outside 0..61 are marked done silently.
							if (mKeys[i] < 0 || mKeys[i] >= SOUND_NUM)
								mSoundDone[i] = true;
							else
							{
								// Wait mode stops the clock at this event and sets it as the
								// expected key. playTouchedKey resumes when it is hit.
								if (mWait)
								{
									mWaiting = true;
									mNextKeyId = i;
									mNextKey = mKeys[i];
									pause();
								}
								else
								{
									if (mSound)
									{
										float vol;
										if (mVolumeAdjustment)
											vol = 0.1f + 0.9f * (SOUND_NUM - mKeys[i]) / SOUND_NUM;
										else
											vol = 1.0f;
										mSoundPool.play(mSoundIDs[mKeys[i]], vol, vol, 1, 0, mPitch);
									}
									mSoundDone[i] = true;
									mNextKeyId = i + 1;
									// The expected key moves past the event played automatically.
									mNextKey = mKeys[i + 1];
								}
							}
						}

						// Indicator x uses the same octave and semitone offsets as the key
						// drawing, so each bar lines up with its key.
						switch (mKeys[i] % 12)
						{
						case 0:
							if (mSoundDone[i])
								canvas.drawBitmap(mTimingIndicatorForWhiteKeyDone, mKeys[i] / 12 * mOneOctaveWidth, y, null);
							else
								canvas.drawBitmap(mTimingIndicatorForWhiteKey, mKeys[i] / 12 * mOneOctaveWidth, y, null);
							break;
						case 1:
							if (mSoundDone[i])
								canvas.drawBitmap(mTimingIndicatorForBlackKeyDone, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth - mBlackKeyLeftFromCenter, y, null);
							else
								canvas.drawBitmap(mTimingIndicatorForBlackKey, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth - mBlackKeyLeftFromCenter, y, null);
							break;
						case 2:
							if (mSoundDone[i])
								canvas.drawBitmap(mTimingIndicatorForWhiteKeyDone, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth, y, null);
							else
								canvas.drawBitmap(mTimingIndicatorForWhiteKey, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth, y, null);
							break;
						case 3:
							if (mSoundDone[i])
								canvas.drawBitmap(mTimingIndicatorForBlackKeyDone, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 2 - mBlackKeyLeftFromCenter, y, null);
							else
								canvas.drawBitmap(mTimingIndicatorForBlackKey, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 2 - mBlackKeyLeftFromCenter, y, null);
							break;
						case 4:
							if (mSoundDone[i])
								canvas.drawBitmap(mTimingIndicatorForWhiteKeyDone, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 2, y, null);
							else
								canvas.drawBitmap(mTimingIndicatorForWhiteKey, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 2, y, null);
							break;
						case 5:
							if (mSoundDone[i])
								canvas.drawBitmap(mTimingIndicatorForWhiteKeyDone, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 3, y, null);
							else
								canvas.drawBitmap(mTimingIndicatorForWhiteKey, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 3, y, null);
							break;
						case 6:
							if (mSoundDone[i])
								canvas.drawBitmap(mTimingIndicatorForBlackKeyDone, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 4 - mBlackKeyLeftFromCenter, y, null);
							else
								canvas.drawBitmap(mTimingIndicatorForBlackKey, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 4 - mBlackKeyLeftFromCenter, y, null);
							break;
						case 7:
							if (mSoundDone[i])
								canvas.drawBitmap(mTimingIndicatorForWhiteKeyDone, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 4, y, null);
							else
								canvas.drawBitmap(mTimingIndicatorForWhiteKey, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 4, y, null);
							break;
						case 8:
							if (mSoundDone[i])
								canvas.drawBitmap(mTimingIndicatorForBlackKeyDone, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 5 - mBlackKeyLeftFromCenter, y, null);
							else
								canvas.drawBitmap(mTimingIndicatorForBlackKey, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 5 - mBlackKeyLeftFromCenter, y, null);
							break;
						case 9:
							if (mSoundDone[i])
								canvas.drawBitmap(mTimingIndicatorForWhiteKeyDone, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 5, y, null);
							else
								canvas.drawBitmap(mTimingIndicatorForWhiteKey, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 5, y, null);
							break;
						case 10:
							if (mSoundDone[i])
								canvas.drawBitmap(mTimingIndicatorForBlackKeyDone, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 6 - mBlackKeyLeftFromCenter, y, null);
							else
								canvas.drawBitmap(mTimingIndicatorForBlackKey, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 6 - mBlackKeyLeftFromCenter, y, null);
							break;
						case 11:
							if (mSoundDone[i])
								canvas.drawBitmap(mTimingIndicatorForWhiteKeyDone, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 6, y, null);
							else
								canvas.drawBitmap(mTimingIndicatorForWhiteKey, mKeys[i] / 12 * mOneOctaveWidth + mWhiteKeyWidth * 6, y, null);
							break;
						}
					}
					else
						break;
				}
			}

			canvas.restore();
		}
		
		void currentTimeControll(int msToChange)
		{
			// Seek; negative targets clamp to 0. Resume goes on from here, and the events from
			// here on play again.
			mCurrentTime = msToChange;
			if (mCurrentTime < 0)
				mCurrentTime = 0;
			mElapsedTime = mCurrentTime;
			// The scan restarts at event 0, and draw then skips forward past the events already
			// gone.
			mCurrentEvent = 0;
			for (int i = 0; i < mEventNum; ++i)
				mSoundDone[i] = false;
		}
		
		/**
		 * Takes the processor's events and rebuilds the speed-scaled times. Any running refresh
		 * thread is told to stop first.
		 */
		void load()
		{
			if (mStop)
				stop();
			mEventNum = mXPianoFileProcessor.getEventNum();
			mKeys = mXPianoFileProcessor.getKeys();
			mTimesOriginal = mXPianoFileProcessor.getTimes();
			mTimes = new int[mTimesOriginal.length];
			mStop = true;
			mUpdate = false;
			// The clock starts at -2.5 s, so the first events scroll in before time 0.
			mElapsedTime = -2500;
			mStartTime = (int)System.currentTimeMillis();
			mCurrentTime = mElapsedTime;
	        for (int i = 0; i < mEventNum; ++i)
	        	mSoundDone[i] = false;
	        setSpeed(mSpeed);
		}
		
		/**
		 * The refresh thread sees the flag on its next loop pass and resets the panel to the
		 * start.
		 */
		public void stop()
		{
			mStop = true;
		}

		boolean isUpdating()
		{
			return mUpdate;
		}
		
		/**
		 * Freezes the song position. setPlayPauseButton must have been called first, because the
		 * button is used here without a null check.
		 */
		void pause()
		{
			if (mUpdate)
			{
				mUpdate = false;
				mElapsedTime = (int) (System.currentTimeMillis() - mStartTime);
	    		mPlayPauseButton.setImageResource(R.drawable.play);
			}
		}

		/**
		 * Does nothing while already running or when no events are loaded.
		 */
		void resume()
		{
			if (!mUpdate && mEventNum != 0)
			{
				// On a fresh start the first event is the expected key.
				if (mCurrentEvent == 0)
				{
					mNextKeyId = 0;
					mNextKey = mKeys[0];
				}
				mUpdate = true;
				// The int casts wrap, but the difference still comes out right, because (int)(now
				// - (int)start) equals now - start modulo 2^32.
				mStartTime = (int) (System.currentTimeMillis() - mElapsedTime);
				if (mStop)
				{
					mStop = false;
					// A new thread starts only when playback was stopped, so one refresh loop runs
					// at a time. It redraws about every 5 ms.
					new Thread(new Runnable()
					{
						public void run()
						{
							while (!mStop)
							{
								Keyboard.this.post(invalidate);
								try {Thread.sleep(5);} catch (Exception e) {;}
							}
							// Once the loop ends, the panel rewinds and redraws once more.
							backToStart();
							Keyboard.this.post(invalidate);
						}
					}).start();	
				}
				mPlayPauseButton.setImageResource(R.drawable.pause);
			}
		}

		/**
		 * Runs on the refresh thread, so the button change is posted to the UI thread.
		 */
		void backToStart()
		{
			mStop = true;
			mUpdate = false;
			mCurrentEvent = 0;
        	mElapsedTime = -2500;
			mCurrentTime = mElapsedTime;
			for (int i = 0; i < mEventNum; ++i)
				mSoundDone[i] = false;
			Keyboard.this.post(new Runnable() {
				public void run()
				{
					if (mPlayPauseButton != null)
						mPlayPauseButton.setImageResource(R.drawable.play);
				}});
		}

		void sound(boolean s)
		{
			mSound = s;
		}

		void toggleSound()
		{
			mSound = !mSound;
		}

		/**
		 * Must rerun whenever key widths change, because the indicator bitmaps are sized to the
		 * key widths. Both Keyboard.updateSize and changeOneDisplayWhiteKeyNum call it.
		 */
		void updateSize()
		{
			mHeight = Keyboard.this.mHeight / 3;
			// The timing line sits at 5/6 of the panel height: 166 for a 200 px panel.
			mTimingLineHeight = mHeight * 5 / 6;
			mIndicatorHeight = 5;
			Canvas canvas = new Canvas();
			mTimingIndicatorForBlackKey = Bitmap.createBitmap((int)mBlackKeyWidth, mIndicatorHeight, Bitmap.Config.ARGB_8888);
			canvas.setBitmap(mTimingIndicatorForBlackKey);
			// Pending indicators are cyan for black keys and blue for white keys. Done indicators
			// are green for both.
			canvas.drawColor(Color.CYAN);
			mTimingIndicatorForBlackKeyDone= Bitmap.createBitmap((int)mBlackKeyWidth, mIndicatorHeight, Bitmap.Config.ARGB_8888);
			canvas.setBitmap(mTimingIndicatorForBlackKeyDone);
			canvas.drawColor(Color.GREEN);
			mTimingIndicatorForWhiteKey= Bitmap.createBitmap((int)mWhiteKeyWidth, mIndicatorHeight, Bitmap.Config.ARGB_8888);
			canvas.setBitmap(mTimingIndicatorForWhiteKey);
			canvas.drawColor(Color.BLUE);
			mTimingIndicatorForWhiteKeyDone = Bitmap.createBitmap((int)mWhiteKeyWidth, mIndicatorHeight, Bitmap.Config.ARGB_8888);
			canvas.setBitmap(mTimingIndicatorForWhiteKeyDone);
			canvas.drawColor(Color.GREEN);
		}
		
		/**
		 * Scales event times by the speed. For example, 3000 ms at speed 1.5 becomes 2000 ms,
		 * while mTimesOriginal stays unchanged for later changes.
		 */
		void setSpeed(float speed)
		{
			mSpeed = speed;
	        for (int i = 0; i < mEventNum; ++i)
	        	mTimes[i] = (int)(mTimesOriginal[i] / speed);
		}
	}
}
