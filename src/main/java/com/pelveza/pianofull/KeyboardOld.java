/*
 * Draws a horizontally scrolling piano keyboard of 36 white keys and turns touch coordinates into
 * note indices 0 to 61. It plays those notes through a SoundPool and also passes them to recording
 * and to a practice panel. updateSize (or changeOneDisplayWhiteKeyNum) must run before drawing or
 * touch handling, because it derives every key width and builds the black-key bitmap that onDraw
 * and getTouchedKey depend on. setToneFromFile fills mSoundIDs on a worker thread, either from
 * bundled raw samples or from generated MIDI files. The inner PracticeModePanel shares this
 * geometry and sound pool, scrolls timing indicators toward a line, and either plays each event or
 * pauses until the matching key is touched.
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
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

class KeyboardOld extends View {
	
	static final String LOGTAG = "Keyboard";
	/**
	 * 36 white keys are five full octaves (35) plus one extra key at the top. The value sets
	 * mWidth, the mini keyboard's column count and the bound of the letter loops.
	 */
	static final int WHITE_KEY_NUM = 36;
	/**
	 * 62 note indices: five octaves of 12 (0 to 59), plus 60 and 61, which onDraw draws separately
	 * after the last octave. Touch results are clamped to 61, and the worker in setToneFromFile
	 * loads index i from file (i + 36).mid.
	 */
	static final int SOUND_NUM = 62;
	static final String PREF_KEY_TONE = "PREF_KEY_TONE";
	
	/**
	 * These keys are read from string resources in init. They are static, so each construction
	 * reassigns them for every instance.
	 */
	static String PREF_KEY_FIX_NOTE_VALUE;
	static String PREF_KEY_DISPLAY_LETTERS;
	static String PREF_KEY_TRANSPOSE;
	static String PREF_KEY_WHITE_KEY_NUM;
	static String PREF_KEY_VOLUME_ADJUSTMENT;
	static String[] mPrefKeyNoteEntries;
	
	/**
	 * Number of white keys that fit across one display width. It is static and shared; init sets
	 * 10, and loadPreferences replaces it with the stored value (default 12, capped at 17 in
	 * two-level view).
	 */
	static int ONE_DISPLAY_WHITE_KEY_NUM = 12;
	
	SoundPool mSoundPool;
	GradientDrawable mDrawableWhiteKeyPressed;
	GradientDrawable mDrawableBlackKeyPressed;
	NinePatchDrawable mBlackKeyDrawable;
	
	Bitmap mBmpBlackKey;
	Bitmap mBmpMiniFullKeyboard;
	float mBlackKeyHeight;
	float mBlackKeyTouchRegionY;
	float mBlackKeyWidth, mOneOctaveWidth, mWhiteKeyWidth;
	float mBlackKeyWidthHalf, mBlackKeyLeftFromCenter, mBlackKeyRightFromCenter, mBlackKeyTouchMargin;
	float mMiniWhiteKeyWidth, mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight;
	float mScrollBarHeight;
	/**
	 * Sample ids returned by SoundPool.load, indexed by note. -1 means not loaded, and
	 * setToneFromFile treats mSoundIDs[0] == -1 as "no tone loaded yet".
	 */
	int[] mSoundIDs;
	/**
	 * Stream id returned by the last SoundPool.play. stop uses it to cut the previous note when
	 * notes are not held (mFixNoteValue false).
	 */
	int mCurrentSound = -1;
	/**
	 * Index of the last played key, or -1. onDraw highlights it, and playTouchedKeyWithMove sounds
	 * a key only when a slide reaches an index different from this one.
	 */
	int mPreSound = -1;
	int mHeight;
	int mDisplayWidth;
	int mWidth;
	/**
	 * Horizontal shift of the upper row in two-level view, equal to one screen of whole white
	 * keys. The upper row therefore shows the keys that begin one display width to the right, and
	 * getTouchedKey adds this shift back for upper-half touches.
	 */
	int mTwoLevelScrollStep;
	AlertDialog mSetToneProgressDialog;
	Paint mPaintBlackKey;
	Paint mPaintSeparator;
	PracticeModePanel mPracticeModePanel;
	private boolean mDisplayLetters;
	private String[] mNoteLetters;
	private TextPaint mLetterPaint;
	private Context mContext;

	/**
	 * When true, notes are neither stopped on release nor cut when sliding to a new key. The flag
	 * also decides whether bundled samples may be used, and it is passed to MIDIWriter.
	 */
	boolean mFixNoteValue;
	/**
	 * True until the first tone load is requested. It forces loadPreferences to load a tone once,
	 * and it decides whether setToneFromFile regenerates the MIDI files or loads the existing
	 * ones.
	 */
	boolean mToneNotLoaded = true;
	private boolean mToneLoading;
	/**
	 * Playback rate passed to every SoundPool.play; loadPreferences derives it from the transpose
	 * preference.
	 */
	float mPitch;
	int mTone;
	boolean mRecording;
	boolean mTwoLevelView;
	boolean mVolumeAdjustment;
	boolean mPracticeMode;
	XPianoFileProcessor mXPianoFileProcessor;
	KeyboardContainerOld mContainer;
	
	/**
	 * Tones that have bundled samples. A tone's position in this array, not its number, selects
	 * its block of raw resources; any tone not listed falls back to MIDI generation.
	 */
	int[] mPresetTones = new int[]{0, 1, 2, 3, 4, 8, 9, 10, 11, 12, 13, 14, 
			16, 17, 18, 19, 20, 21, 22, 24, 26, 30, 32, 33, 36, 38,
			40, 41, 42, 43, 47, 48, 50, 52, 54, 56, 57, 58, 62, 65,
			68, 71, 72, 73, 74, 78, 79, 112, 114};
	int mPresetToneNum = mPresetTones.length;
	
	public KeyboardOld(Context context, KeyboardContainerOld sv) {
		super(context);
		init(context, sv);
	}
	
	/**
	 * Prepares the sound pool, paints and drawables only. All key geometry stays zero until
	 * updateSize runs.
	 */
	void init(Context context, KeyboardContainerOld sv) {
		PREF_KEY_FIX_NOTE_VALUE = getResources().getString(R.string.set_key_fix_note_value);
		PREF_KEY_DISPLAY_LETTERS = getResources().getString(R.string.set_key_display_note_letters);
		PREF_KEY_WHITE_KEY_NUM = getResources().getString(R.string.set_key_white_key_num);
		PREF_KEY_TRANSPOSE = getResources().getString(R.string.set_key_transpose);
		PREF_KEY_VOLUME_ADJUSTMENT = getResources().getString(R.string.set_key_volume_adjustment);
		
		ONE_DISPLAY_WHITE_KEY_NUM = 10;
		
		mContainer = sv;
		mContext = context;
		mSoundIDs = new int[SOUND_NUM];
		// Leaving -1 in slot 0 makes the next setToneFromFile load samples whatever the requested
		// tone is.
		for(int i = 0; i < SOUND_NUM; i++) mSoundIDs[i] = -1;
		// At most four notes sound at once, on the music audio stream.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		mTone = -1;
		// These casts assume the resources are a nine-patch and gradient shapes; any other
		// drawable type throws ClassCastException here.
		mBlackKeyDrawable = (NinePatchDrawable)context.getResources().getDrawable(R.drawable.blackkey);
		mPaintBlackKey = new Paint();
		mPaintBlackKey.setARGB(255, 32, 32, 32);
		mPaintSeparator = new Paint();
		mPaintSeparator.setARGB(255, 0, 0, 0);
		mDrawableWhiteKeyPressed = (GradientDrawable)mContext.getResources().getDrawable(R.drawable.white_key_pressed);
		mDrawableBlackKeyPressed = (GradientDrawable)mContext.getResources().getDrawable(R.drawable.black_key_pressed);
		// Indexed with i % 7 for each white key, so the array needs at least seven entries. The
		// first entry labels semitone 0, the white key that the black keys follow at boundaries 1,
		// 2, 4, 5 and 6.
		mNoteLetters = mContext.getResources().getStringArray(R.array.note_letters);
		mLetterPaint = new TextPaint();
		mLetterPaint.setColor(Color.DKGRAY);
		mLetterPaint.setDither(true);
		mLetterPaint.setAntiAlias(true);
		mLetterPaint.setTextAlign(Align.CENTER);
	}
	
	/**
	 * Recreates the pool after releaseSoundPool and then reapplies the preferences. Sample ids are
	 * reset to -1 only when a new pool is actually built.
	 */
	public void reinit() {
		if(mSoundPool == null) {
			mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
			for(int i = 0; i < SOUND_NUM; i++) mSoundIDs[i] = -1;
		}
		loadPreferences();
	}

	/**
	 * Frees every loaded sample and marks all ids unloaded. Until reinit runs, the touch and stop
	 * methods skip playback because they test mSoundPool for null.
	 */
	public void releaseSoundPool() {
		if(mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
			for(int i = 0; i < SOUND_NUM; i++) mSoundIDs[i] = -1;
		}
	}

	public void loadPreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The stored transpose step is turned into a SoundPool rate by
		// TransposePreference.getPitch.
		int t = pref.getInt(PREF_KEY_TRANSPOSE, 0);
		mPitch = TransposePreference.getPitch(t);
		
		mTwoLevelView = pref.getBoolean(Main.PREF_KEY_TWO_LEVEL_VIEW, false);
		mDisplayLetters = pref.getBoolean(PREF_KEY_DISPLAY_LETTERS, false);
		
		// Two-level view caps the visible white keys at 17, so a stored 20 becomes 17.
		int wn = pref.getInt(PREF_KEY_WHITE_KEY_NUM, 12);
		if(mTwoLevelView && wn > 17) wn = 17;
		// Once the view has a size, the geometry is rebuilt at once. Before that, only the count
		// is stored, and updateSize picks it up later.
		if(mHeight > 0)
			changeOneDisplayWhiteKeyNum(wn);
		else
			ONE_DISPLAY_WHITE_KEY_NUM = wn;
		
		// The default is to hold notes (true). A change of this flag reloads the tone because the
		// flag picks the sample source.
		boolean new_fix = pref.getBoolean(PREF_KEY_FIX_NOTE_VALUE, true);
		if(mFixNoteValue != new_fix || mToneNotLoaded) {
			mFixNoteValue = new_fix;
			// Cleared before the call so that setToneFromFile regenerates the MIDI files for tones
			// that have no bundled samples.
			mToneNotLoaded = false;
			setToneFromFile(pref.getInt(PREF_KEY_TONE, 0), true);
		}
		mVolumeAdjustment = pref.getBoolean(PREF_KEY_VOLUME_ADJUSTMENT, false);
	}

	/**
	 * Saves the current tone and, when the practice panel exists, its sound, wait and speed
	 * settings. commit writes synchronously before returning.
	 */
	public void savePreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		Editor editor = pref.edit();
		editor.putInt(PREF_KEY_TONE, mTone);
		if(mPracticeModePanel != null) {
			editor.putBoolean(PracticeModePanel.PREF_KEY_PRACTICE_SOUND, mPracticeModePanel.mSound);
			editor.putBoolean(PracticeModePanel.PREF_KEY_PRACTICE_WAIT, mPracticeModePanel.mWait);
			editor.putFloat(PracticeModePanel.PREF_KEY_PRACTICE_PLAYSPEED, mPracticeModePanel.mSpeed);
		}
		editor.commit();
	}

    @Override
    protected void onDraw(Canvas canvas) {
    	if(mTwoLevelView) {
        	canvas.save();
    	canvas.translate(-mTwoLevelScrollStep, mScrollBarHeight);
    	// Halving the vertical scale lets key heights computed for the full view fill half the
    	// area.
    	canvas.scale(1, 0.5f);
    	drawOneOctave(canvas, 0);
    	canvas.translate(mOneOctaveWidth, 0);	
    	drawOneOctave(canvas, 1);
    	canvas.translate(mOneOctaveWidth, 0);	
    	drawOneOctave(canvas, 2);
    	canvas.translate(mOneOctaveWidth, 0);	
    	drawOneOctave(canvas, 3);
    	canvas.translate(mOneOctaveWidth, 0);
    	
		// After four translations the origin is at the start of octave 4, so column 7 is key 60,
		// the white key just past that octave. Its highlight is painted before drawOneOctave(4),
		// so that octave's separator lines and black keys are drawn over it.
		if(mPreSound == 60) {
			mDrawableWhiteKeyPressed.setBounds((int)(mWhiteKeyWidth * 7), 0, (int)(mWhiteKeyWidth * 8), (int)(mHeight - mScrollBarHeight));
			mDrawableWhiteKeyPressed.draw(canvas);
		}
		
		drawOneOctave(canvas, 4);
    	//Draw separator line
		canvas.drawLine(7 * mWhiteKeyWidth, 0, 7 * mWhiteKeyWidth, mHeight - mScrollBarHeight, mPaintSeparator);

		// Black key 61 sits on boundary 8, just after key 60, with the same 60/40 split as the
		// other black keys. It is drawn after the white highlight so it covers it.
		canvas.drawBitmap(mBmpBlackKey, (int)(mWhiteKeyWidth * 8 - mBlackKeyLeftFromCenter), 0, null);
		if(mPreSound == 61) {
			mDrawableBlackKeyPressed.setBounds(
					(int)(mWhiteKeyWidth * 8 - mBlackKeyLeftFromCenter), 
					0, 
					(int)(mWhiteKeyWidth * 8 + mBlackKeyRightFromCenter), 
					(int)mBlackKeyHeight);
			mDrawableBlackKeyPressed.draw(canvas);
		}
		canvas.restore();    	
		
    	if(mDisplayLetters) {
			canvas.save();
			// Upper-row letters go at 45% of the key area below the scroll bar, shifted like the
			// upper row but not scaled, so the text keeps full size.
			canvas.translate(-mTwoLevelScrollStep, mScrollBarHeight + (mHeight - mScrollBarHeight) * 0.45f);
			for(int i = 0 ; i < WHITE_KEY_NUM ; i++)
				canvas.drawText(mNoteLetters[i%7], i * mWhiteKeyWidth + mWhiteKeyWidth / 2, 0, mLetterPaint);
			canvas.restore();
    	}

    	if(mPracticeMode) {
			canvas.save();
			canvas.translate(-mTwoLevelScrollStep, mScrollBarHeight);
	    	canvas.scale(1, 0.5f);
			// Only this call passes update = true, so only the upper panel advances events and
			// plays sounds; the lower call just mirrors the indicators.
			mPracticeModePanel.draw(canvas, true);
			canvas.restore();
    	}

    	    	
    	canvas.save();
    	canvas.translate(0, mScrollBarHeight);
    	canvas.scale(1, 0.5f);
    	// After scale(1, 0.5), translating by the full key-area height moves down only half of it
    	// on screen, which places the lower row directly under the upper one. The line drawn at y
    	// = 0 separates the two rows.
    	canvas.translate(0, mHeight - mScrollBarHeight);
    	canvas.drawLine(0, 0, mWidth, 0, mPaintSeparator);

    	drawOneOctave(canvas, 0);
    	canvas.translate(mOneOctaveWidth, 0);	
    	drawOneOctave(canvas, 1);
    	canvas.translate(mOneOctaveWidth, 0);	
    	drawOneOctave(canvas, 2);
    	canvas.translate(mOneOctaveWidth, 0);	
    	drawOneOctave(canvas, 3);
    	canvas.translate(mOneOctaveWidth, 0);	
		
		if(mPreSound == 60) {
			mDrawableWhiteKeyPressed.setBounds((int)(mWhiteKeyWidth * 7), 0, (int)(mWhiteKeyWidth * 8), (int)(mHeight - mScrollBarHeight));
			mDrawableWhiteKeyPressed.draw(canvas);
		}
		
		drawOneOctave(canvas, 4);
    	//Draw separator line
		canvas.drawLine(7 * mWhiteKeyWidth, 0, 7 * mWhiteKeyWidth, mHeight, mPaintSeparator);

		canvas.drawBitmap(mBmpBlackKey, (int)(mWhiteKeyWidth * 8 - mBlackKeyLeftFromCenter), 0, null);
		if(mPreSound == 61) {
			mDrawableBlackKeyPressed.setBounds(
					(int)(mWhiteKeyWidth * 8 - mBlackKeyLeftFromCenter), 
					0, 
					(int)(mWhiteKeyWidth * 8 + mBlackKeyRightFromCenter), 
					(int)mBlackKeyHeight);
			mDrawableBlackKeyPressed.draw(canvas);
		}
		canvas.restore();    	
		
    	if(mDisplayLetters) {
			canvas.save();
			// 95% of the key area puts the lower-row letters near its bottom edge.
			canvas.translate(0, mScrollBarHeight + (mHeight - mScrollBarHeight) * 0.95f);
			for(int i = 0 ; i < WHITE_KEY_NUM ; i++)
				canvas.drawText(mNoteLetters[i%7], i * mWhiteKeyWidth + mWhiteKeyWidth / 2, 0, mLetterPaint);
			canvas.restore();
    	}

    	if(mPracticeMode) {
			canvas.save();
			// The lower panel starts at the midpoint of the key area. The offset is given before
			// scaling, so it is in screen pixels.
			canvas.translate(0, mScrollBarHeight + (mHeight - mScrollBarHeight) / 2);
	    	canvas.scale(1, 0.5f);
			mPracticeModePanel.draw(canvas, false);
			canvas.restore();
    	}
		
    	}
    	else {
    	canvas.save();
    	canvas.translate(0, mScrollBarHeight);
    	drawOneOctave(canvas, 0);
    	canvas.translate(mOneOctaveWidth, 0);	
    	drawOneOctave(canvas, 1);
    	canvas.translate(mOneOctaveWidth, 0);	
    	drawOneOctave(canvas, 2);
    	canvas.translate(mOneOctaveWidth, 0);	
    	drawOneOctave(canvas, 3);
    	canvas.translate(mOneOctaveWidth, 0);	
		
		if(mPreSound == 60) {
			mDrawableWhiteKeyPressed.setBounds((int)(mWhiteKeyWidth * 7), 0, (int)(mWhiteKeyWidth * 8), (int)(mHeight - mScrollBarHeight));
			mDrawableWhiteKeyPressed.draw(canvas);
		}
		
		drawOneOctave(canvas, 4);
    	//Draw separator line
		canvas.drawLine(7 * mWhiteKeyWidth, 0, 7 * mWhiteKeyWidth, mHeight, mPaintSeparator);

		canvas.drawBitmap(mBmpBlackKey, (int)(mWhiteKeyWidth * 8 - mBlackKeyLeftFromCenter), 0, null);
		if(mPreSound == 61) {
			mDrawableBlackKeyPressed.setBounds(
					(int)(mWhiteKeyWidth * 8 - mBlackKeyLeftFromCenter), 
					0, 
					(int)(mWhiteKeyWidth * 8 + mBlackKeyRightFromCenter), 
					(int)mBlackKeyHeight);
			mDrawableBlackKeyPressed.draw(canvas);
		}
		canvas.restore();    	
		
    	if(mDisplayLetters) {
			canvas.save();
			// Letters sit at 90% of the full height. mHeight / 10 is integer division, so a height
			// of 400 gives y = 360.
			canvas.translate(0, mHeight - mHeight / 10);
			for(int i = 0 ; i < WHITE_KEY_NUM ; i++)
				canvas.drawText(mNoteLetters[i%7], i * mWhiteKeyWidth + mWhiteKeyWidth / 2, 0, mLetterPaint);
			canvas.restore();
    	}

    	if(mPracticeMode) {
			canvas.save();
			canvas.translate(0, mScrollBarHeight);
			mPracticeModePanel.draw(canvas, true);
			canvas.restore();
    	}
		
    	}
    	
	}
	
    /**
     * Draws one octave of seven white columns at the current canvas origin. n is the octave
     * number; it is compared with mPreSound / 12 to decide whether this octave holds the
     * highlighted key. The layers go white highlight, separator lines, the five black keys, then
     * the black highlight, so black keys always cover white highlights.
     */
    void drawOneOctave(Canvas canvas, int n) {
		// When mPreSound is -1, -1 / 12 is 0 in Java, so octave 0 takes this branch, but s is then
		// -1 and matches no key. Key 60 gives 5, which never matches because n only reaches 4.
		if(mPreSound / 12 == n) {
			// Semitones 0, 2, 4, 5, 7, 9 and 11 are white columns 0 to 6. Semitones 1, 3, 6, 8 and
			// 10 are black keys on boundaries 1, 2, 4, 5 and 6. For example, key 30 is octave 2
			// with s = 6, the black key on boundary 4.
			int s = mPreSound % 12;
			if(s == 0) {
				mDrawableWhiteKeyPressed.setBounds(0, 0, (int)(mWhiteKeyWidth), (int)(mHeight - mScrollBarHeight));
				mDrawableWhiteKeyPressed.draw(canvas);
			}
			else if(s == 2) {
				mDrawableWhiteKeyPressed.setBounds((int)(mWhiteKeyWidth * 1), 0, (int)(mWhiteKeyWidth * 2), (int)(mHeight - mScrollBarHeight));
				mDrawableWhiteKeyPressed.draw(canvas);
			}
			else if(s == 4) {
				mDrawableWhiteKeyPressed.setBounds((int)(mWhiteKeyWidth * 2), 0, (int)(mWhiteKeyWidth * 3), (int)(mHeight - mScrollBarHeight));
				mDrawableWhiteKeyPressed.draw(canvas);
			}
			else if(s == 5) {
				mDrawableWhiteKeyPressed.setBounds((int)(mWhiteKeyWidth * 3), 0, (int)(mWhiteKeyWidth * 4), (int)(mHeight - mScrollBarHeight));
				mDrawableWhiteKeyPressed.draw(canvas);
			}
			else if(s == 7) {
				mDrawableWhiteKeyPressed.setBounds((int)(mWhiteKeyWidth * 4), 0, (int)(mWhiteKeyWidth * 5), (int)(mHeight - mScrollBarHeight));
				mDrawableWhiteKeyPressed.draw(canvas);
			}
			else if(s == 9) {
				mDrawableWhiteKeyPressed.setBounds((int)(mWhiteKeyWidth * 5), 0, (int)(mWhiteKeyWidth * 6), (int)(mHeight - mScrollBarHeight));
				mDrawableWhiteKeyPressed.draw(canvas);
			}
			else if(s == 11) {
				mDrawableWhiteKeyPressed.setBounds((int)(mWhiteKeyWidth * 6), 0, (int)(mWhiteKeyWidth * 7), (int)(mHeight - mScrollBarHeight));
				mDrawableWhiteKeyPressed.draw(canvas);
			}
			
			for(int i = 0 ; i < 8 ; i++)
				canvas.drawLine(mWhiteKeyWidth * i, 0, mWhiteKeyWidth * i, mHeight - mScrollBarHeight, mPaintSeparator);
			//Draw black keys, then the pressed one
			canvas.drawBitmap(mBmpBlackKey, 1 * mWhiteKeyWidth - mBlackKeyLeftFromCenter, 0, null);
			canvas.drawBitmap(mBmpBlackKey, 2 * mWhiteKeyWidth - mBlackKeyLeftFromCenter, 0, null);
			canvas.drawBitmap(mBmpBlackKey, 4 * mWhiteKeyWidth - mBlackKeyLeftFromCenter, 0, null);
			canvas.drawBitmap(mBmpBlackKey, 5 * mWhiteKeyWidth - mBlackKeyLeftFromCenter, 0, null);
			canvas.drawBitmap(mBmpBlackKey, 6 * mWhiteKeyWidth - mBlackKeyLeftFromCenter, 0, null);
			if(s == 1) { 
				mDrawableBlackKeyPressed.setBounds(
					(int)(1 * mWhiteKeyWidth - mBlackKeyLeftFromCenter), 
					0, 
					(int)(1 * mWhiteKeyWidth + mBlackKeyRightFromCenter), 
					(int)mBlackKeyHeight);
				mDrawableBlackKeyPressed.draw(canvas);
			}
			else if(s == 3) { 
				mDrawableBlackKeyPressed.setBounds(
					(int)(2 * mWhiteKeyWidth - mBlackKeyLeftFromCenter), 
					0, 
					(int)(2 * mWhiteKeyWidth + mBlackKeyRightFromCenter), 
					(int)mBlackKeyHeight);
				mDrawableBlackKeyPressed.draw(canvas);
			}
			else if(s == 6) { 
				mDrawableBlackKeyPressed.setBounds(
					(int)(4 * mWhiteKeyWidth - mBlackKeyLeftFromCenter), 
					0, 
					(int)(4 * mWhiteKeyWidth + mBlackKeyRightFromCenter), 
					(int)mBlackKeyHeight);
				mDrawableBlackKeyPressed.draw(canvas);
			}
			else if(s == 8) { 
				mDrawableBlackKeyPressed.setBounds(
					(int)(5 * mWhiteKeyWidth - mBlackKeyLeftFromCenter), 
					0, 
					(int)(5 * mWhiteKeyWidth + mBlackKeyRightFromCenter), 
					(int)mBlackKeyHeight);
				mDrawableBlackKeyPressed.draw(canvas);
			}
			else if(s == 10) { 
				mDrawableBlackKeyPressed.setBounds(
					(int)(6 * mWhiteKeyWidth - mBlackKeyLeftFromCenter), 
					0, 
					(int)(6 * mWhiteKeyWidth + mBlackKeyRightFromCenter), 
					(int)mBlackKeyHeight);
				mDrawableBlackKeyPressed.draw(canvas);
			}
			
		}
		else {
			// Octaves without a highlight draw nine full-height lines (boundaries 0 to 8), so the
			// last line falls inside the next octave's first column.
			for(int i = 0 ; i < 9 ; i++)
				canvas.drawLine(mWhiteKeyWidth * i, 0, mWhiteKeyWidth * i, mHeight, mPaintSeparator);
			//Draw black keys
			canvas.drawBitmap(mBmpBlackKey, 1 * mWhiteKeyWidth - mBlackKeyLeftFromCenter, 0, null);
			canvas.drawBitmap(mBmpBlackKey, 2 * mWhiteKeyWidth - mBlackKeyLeftFromCenter, 0, null);
			canvas.drawBitmap(mBmpBlackKey, 4 * mWhiteKeyWidth - mBlackKeyLeftFromCenter, 0, null);
			canvas.drawBitmap(mBmpBlackKey, 5 * mWhiteKeyWidth - mBlackKeyLeftFromCenter, 0, null);
			canvas.drawBitmap(mBmpBlackKey, 6 * mWhiteKeyWidth - mBlackKeyLeftFromCenter, 0, null);
		}
    }
    
    void drawFullKeyboard(Canvas canvas) {
    	// Blits the overview bitmap built in updateSize; it is null until updateSize has run.
    	canvas.drawBitmap(mBmpMiniFullKeyboard, 0, 0, null);
    }
    
    /**
     * Sounds the key under (x, y) once per call and ignores a result of -1. It also records the
     * key and, in practice mode, checks it against the expected next key.
     */
    void playTouchedKey(int x, int y) {
    	if(mSoundPool != null) {
    		
    		int k = getTouchedKey(x, y);
    		// Indices past the last key are clamped. A touch in column 3 of a sixth octave gives
    		// 65, which becomes 61.
    		if(k >= SOUND_NUM) k = SOUND_NUM - 1;
    		if(k >= 0) {
    			if(mRecording)
    				mXPianoFileProcessor.addKey(k);
    			float vol;
    			// Volume falls linearly with pitch: k = 0 gives 1.0, k = 31 gives 0.1 + 0.9 × 31 /
    			// 62 = 0.55, and k = 61 gives about 0.115.
    			if(mVolumeAdjustment)
    				vol = 0.1f + 0.9f * (SOUND_NUM - k) / SOUND_NUM;
    			else
    				vol = 1;
    			mCurrentSound = mSoundPool.play(mSoundIDs[k], vol, vol, 1, 0, mPitch);
    			mPreSound = k;
    			// A correct key marks the expected event done and moves mNextKey to the following
    			// event, or to -1 after the last one. If the panel had paused to wait for this
    			// key, playback resumes.
    			if(mPracticeModePanel != null && mPracticeModePanel.mNextKey == k) {
    				int id = mPracticeModePanel.mNextKeyId;
    				mPracticeModePanel.mSoundDone[id] = true;
    				if(mPracticeModePanel.mNextKeyId < mPracticeModePanel.mEventNum - 1) { 
    					mPracticeModePanel.mNextKeyId = id + 1;
    					mPracticeModePanel.mNextKey = mPracticeModePanel.mKeys[id + 1];
    				} else {
    					mPracticeModePanel.mNextKeyId = -1;
    					mPracticeModePanel.mNextKey = -1;
    				}
    				if(mPracticeModePanel.mWaiting) {
    					mPracticeModePanel.mWaiting = false;
    					mPracticeModePanel.resume();
    				}
    			}
    		}
    	}
    }
    
    /**
     * Used for finger slides: it sounds only when the finger reaches a key other than mPreSound,
     * so moving within one key does nothing. When notes are not held, the previous stream is
     * stopped before the new one starts.
     */
    void playTouchedKeyWithMove(int x, int y) {
    	if(mSoundPool != null) {
    		int k = getTouchedKey(x, y);
    		if(k >= SOUND_NUM) k = SOUND_NUM - 1;
    		if(k >= 0 && k != mPreSound) {
	    		if(!mFixNoteValue && mPreSound >= 0) {
    				mSoundPool.stop(mCurrentSound);
	    		}
    			if(mRecording)
    				mXPianoFileProcessor.addKey(k);
    			float vol;
    			if(mVolumeAdjustment)
    				vol = 0.1f + 0.9f * (SOUND_NUM - k) / SOUND_NUM;
    			else
    				vol = 1;
    			mCurrentSound = mSoundPool.play(mSoundIDs[k], vol, vol, 1, 0, mPitch);
    			mPreSound = k;
    			if(mPracticeModePanel != null && mPracticeModePanel.mNextKey == k) {
    				int id = mPracticeModePanel.mNextKeyId;
    				mPracticeModePanel.mSoundDone[id] = true;
    				if(mPracticeModePanel.mNextKeyId < mPracticeModePanel.mEventNum - 1) { 
    					mPracticeModePanel.mNextKeyId = id + 1;
    					mPracticeModePanel.mNextKey = mPracticeModePanel.mKeys[id + 1];
    				} else {
    					mPracticeModePanel.mNextKeyId = -1;
    					mPracticeModePanel.mNextKey = -1;
    				}
    				if(mPracticeModePanel.mWaiting) {
    					mPracticeModePanel.mWaiting = false;
    					mPracticeModePanel.resume();
    				}
    			}
    		}
    	}
    }
    
    void stopCurrentSound(){
    	// Only acts when notes are not held; with mFixNoteValue true, releasing a key lets the
    	// sample play out.
    	if(!mFixNoteValue && mPreSound >= 0) {
    		if(mSoundPool != null)
    			mSoundPool.stop(mCurrentSound);
    	}
    }
    
    /**
     * Inverts the drawing geometry: base is the octave number times 12, and the column within the
     * octave plus the vertical zone pick the semitone.
     */
    int getTouchedKey(int x, int y) {
    	if(mTwoLevelView) {
			// The upper row is drawn shifted left, so touches at or above the midpoint are shifted
			// right by the same step before lookup.
			if(y <= mScrollBarHeight + (mHeight - mScrollBarHeight) / 2) x += mTwoLevelScrollStep;
    		int base = (int)(x / mOneOctaveWidth) * 12;
    		x = (int)(x % mOneOctaveWidth);
        	// White-only zones are the lower part of each half-height row, because
        	// mBlackKeyTouchRegionY is halved as well. With mHeight 400 and a 40 px scroll bar,
        	// the upper row's white zone is y 140 to 220 and the lower row's starts at y 320.
        	if((y >= mScrollBarHeight + mBlackKeyTouchRegionY / 2 && y <= mScrollBarHeight + (mHeight - mScrollBarHeight) / 2) || y >= mScrollBarHeight + (mHeight - mScrollBarHeight) / 2 + mBlackKeyTouchRegionY / 2) {
        		if(x < mWhiteKeyWidth) return base + 0;
    			else if(x < 2 * mWhiteKeyWidth) return base + 2;
    			else if(x < 3 * mWhiteKeyWidth) return base + 4;
    			else if(x < 4 * mWhiteKeyWidth) return base + 5;
    			else if(x < 5 * mWhiteKeyWidth) return base + 7;
    			else if(x < 6 * mWhiteKeyWidth) return base + 9;
    			else if(x < 7 * mWhiteKeyWidth) return base + 11;
        	} else {
        		// Black-key zones are widened by mBlackKeyTouchMargin on both sides. With a white
        		// width of 100, the black width is 62.5, the left part 37.5, the right part 25 and
        		// the margin 12.5. In column 0, x ≥ 50 gives key 1. In column 1, x ≤ 137.5 gives
        		// 1, x ≥ 150 gives 3, and anything between gives 2.
        		if(x < mWhiteKeyWidth) {
        			if(x >= mWhiteKeyWidth - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin) return base + 1;
        			else return base + 0;
        		}
        		else if(x < 2 * mWhiteKeyWidth) {
        			if(x <= 1 * mWhiteKeyWidth + mBlackKeyRightFromCenter + mBlackKeyTouchMargin) return base + 1;
        			else if(x >= 2 * mWhiteKeyWidth - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin) return base + 3;
        			else return base + 2;
        		}
        		else if(x < 3 * mWhiteKeyWidth) {
        			if(x <= 2 * mWhiteKeyWidth + mBlackKeyRightFromCenter + mBlackKeyTouchMargin) return base + 3;
        			else return base + 4;
        		}
        		else if(x < 4 * mWhiteKeyWidth) {
        			if(x >= 4 * mWhiteKeyWidth - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin) return base + 6;
        			else return base + 5;
        		}
        		else if(x < 5 * mWhiteKeyWidth) {
        			if(x <= 4 * mWhiteKeyWidth + mBlackKeyRightFromCenter + mBlackKeyTouchMargin) return base + 6;
        			else if(x >= 5 * mWhiteKeyWidth - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin) return base + 8;
        			else return base + 7;
        		}
        		else if(x < 6 * mWhiteKeyWidth) {
        			if(x <= 5 * mWhiteKeyWidth + mBlackKeyRightFromCenter + mBlackKeyTouchMargin) return base + 8;
        			else if(x >= 6 * mWhiteKeyWidth - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin) return base + 10;
        			else return base + 9;
        		}
        		else if(x < 7 * mWhiteKeyWidth) {
        			if(x <= 6 * mWhiteKeyWidth + mBlackKeyRightFromCenter + mBlackKeyTouchMargin) return base + 10;
        			else return base + 11;
        		}
        	}
    	}
    	else {
    		int base = (int)(x / mOneOctaveWidth) * 12;
    		x = (int)(x % mOneOctaveWidth);
        	// In the single view, touches from mBlackKeyTouchRegionY below the scroll bar downward
        	// only hit white keys; with mHeight 400 and a 40 px bar, that is y ≥ 240.
        	if(y >= mBlackKeyTouchRegionY + mScrollBarHeight) {
        		if(x < mWhiteKeyWidth) return base + 0;
    			else if(x < 2 * mWhiteKeyWidth) return base + 2;
    			else if(x < 3 * mWhiteKeyWidth) return base + 4;
    			else if(x < 4 * mWhiteKeyWidth) return base + 5;
    			else if(x < 5 * mWhiteKeyWidth) return base + 7;
    			else if(x < 6 * mWhiteKeyWidth) return base + 9;
    			else if(x < 7 * mWhiteKeyWidth) return base + 11;
        	} else {
        		if(x < mWhiteKeyWidth) {
        			if(x >= mWhiteKeyWidth - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin) return base + 1;
        			else return base + 0;
        		}
        		else if(x < 2 * mWhiteKeyWidth) {
        			if(x <= 1 * mWhiteKeyWidth + mBlackKeyRightFromCenter + mBlackKeyTouchMargin) return base + 1;
        			else if(x >= 2 * mWhiteKeyWidth - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin) return base + 3;
        			else return base + 2;
        		}
        		else if(x < 3 * mWhiteKeyWidth) {
        			if(x <= 2 * mWhiteKeyWidth + mBlackKeyRightFromCenter + mBlackKeyTouchMargin) return base + 3;
        			else return base + 4;
        		}
        		else if(x < 4 * mWhiteKeyWidth) {
        			if(x >= 4 * mWhiteKeyWidth - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin) return base + 6;
        			else return base + 5;
        		}
        		else if(x < 5 * mWhiteKeyWidth) {
        			if(x <= 4 * mWhiteKeyWidth + mBlackKeyRightFromCenter + mBlackKeyTouchMargin) return base + 6;
        			else if(x >= 5 * mWhiteKeyWidth - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin) return base + 8;
        			else return base + 7;
        		}
        		else if(x < 6 * mWhiteKeyWidth) {
        			if(x <= 5 * mWhiteKeyWidth + mBlackKeyRightFromCenter + mBlackKeyTouchMargin) return base + 8;
        			else if(x >= 6 * mWhiteKeyWidth - mBlackKeyLeftFromCenter - mBlackKeyTouchMargin) return base + 10;
        			else return base + 9;
        		}
        		else if(x < 7 * mWhiteKeyWidth) {
        			if(x <= 6 * mWhiteKeyWidth + mBlackKeyRightFromCenter + mBlackKeyTouchMargin) return base + 10;
        			else return base + 11;
        		}
        	}
    	}    	
    	return -1;
    }
    
    /**
     * Derives all geometry from the display width and the number of visible white keys. It
     * rebuilds the black-key bitmap and the mini keyboard, and reports the full keyboard width as
     * this view's measured width.
     */
    public void updateSize(int width, int height, int scrollBarHeight, int keysWidth) {
    	mDisplayWidth = width;
    	mScrollBarHeight = scrollBarHeight;
    	mHeight = height;
    	// Both operands are int, so this is integer division: 1000 px / 12 gives 83, not 83.33,
    	// and the keyboard becomes 36 × 83 = 2988 px wide.
    	mWhiteKeyWidth = width / ONE_DISPLAY_WHITE_KEY_NUM;
    	mOneOctaveWidth = mWhiteKeyWidth * 7;
    	// A black key is the white width / 1.6 (83 gives 51.875). The touch margin of 20% of that
    	// width widens its hit zone on each side.
    	mBlackKeyWidth = mWhiteKeyWidth / 1.6f;
    	mBlackKeyWidthHalf = mBlackKeyWidth / 2;
    	mBlackKeyLeftFromCenter = mBlackKeyWidth * 0.6f;
    	mBlackKeyRightFromCenter = mBlackKeyWidth * 0.4f;
    	mBlackKeyTouchMargin = mBlackKeyWidth * 0.2f;
    	// Black keys, and the touch zone above the white-only area, take half of mHeight.
    	mBlackKeyHeight = mHeight / 2.0f;
    	mBlackKeyTouchRegionY = mHeight / 2.0f;
    	
    	mWidth = (int)(WHITE_KEY_NUM * mWhiteKeyWidth);

    	// The mini keyboard has 36 columns across keysWidth, with black keys 1/1.8 of a column
    	// wide and scrollBarHeight / 1.8 tall.
    	mMiniWhiteKeyWidth = keysWidth / (float)WHITE_KEY_NUM;
    	mMiniBlackKeyWidthHalf = mMiniWhiteKeyWidth / 1.8f / 2; 
    	mMiniBlackKeyHeight = scrollBarHeight / 1.8f;
    	
    	// This equals the visible width rounded down to whole white keys, so it can be a few
    	// pixels less than mDisplayWidth.
    	mTwoLevelScrollStep = (int)(mWhiteKeyWidth * ONE_DISPLAY_WHITE_KEY_NUM);
    	
        mBmpBlackKey = Bitmap.createBitmap((int)mBlackKeyWidth, (int)mBlackKeyHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(mBmpBlackKey);
        mBlackKeyDrawable.setBounds(0, 0, (int)mBlackKeyWidth, (int)mBlackKeyHeight);
        mBlackKeyDrawable.draw(c);
        
        mBmpMiniFullKeyboard = Bitmap.createBitmap(keysWidth, scrollBarHeight, Bitmap.Config.ARGB_8888);
        c = new Canvas(mBmpMiniFullKeyboard);
		for(int i = 0 ; i < WHITE_KEY_NUM + 1 ; i++)
			c.drawLine(i * mMiniWhiteKeyWidth, 0, i * mMiniWhiteKeyWidth, scrollBarHeight, mPaintSeparator);
        // Mini black keys go on column boundaries 1, 2, 4, 5 and 6 of each seven-column octave
        // (adding 7 per octave), plus boundary 36 for key 61 at the right edge.
        c.drawRect(1 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 1 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(2 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 2 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(4 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 4 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(5 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 5 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(6 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 6 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(8 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 8 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(9 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 9 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(11 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 11 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(12 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 12 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(13 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 13 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(15 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 15 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(16 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 16 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(18 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 18 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(19 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 19 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(20 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 20 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(22 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 22 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(23 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 23 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(25 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 25 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(26 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 26 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(27 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 27 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(29 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 29 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(30 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 30 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(32 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 32 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(33 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 33 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(34 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 34 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        c.drawRect(36 * mMiniWhiteKeyWidth - mMiniBlackKeyWidthHalf, 0, 36 * mMiniWhiteKeyWidth + mMiniBlackKeyWidthHalf, mMiniBlackKeyHeight, mPaintBlackKey);
        Paint centerPaint = new Paint();
        centerPaint.setARGB(255, 32, 32, 128);
        centerPaint.setAntiAlias(true);
        centerPaint.setDither(true);
        // Dot marking white column 14, the first key of the third octave.
        c.drawCircle(14 * mMiniWhiteKeyWidth + mMiniWhiteKeyWidth/2, 0.8f * scrollBarHeight, mMiniWhiteKeyWidth / 3.5f, centerPaint);
        
        mLetterPaint.setTextSize(mWhiteKeyWidth / 3);
        
        // Set here outside a measure pass; onMeasure reports the same mWidth and mHeight on the
        // next layout.
        setMeasuredDimension(mWidth, height);
    }
    
    /**
     * Recomputes widths for a new visible-key count but keeps the heights and the mini keyboard
     * from updateSize. It needs mDisplayWidth and mBlackKeyHeight set beforehand, which
     * loadPreferences ensures by calling it only once mHeight > 0. A num of 0 throws
     * ArithmeticException.
     */
    public void changeOneDisplayWhiteKeyNum(int num) {
    	ONE_DISPLAY_WHITE_KEY_NUM = num;
    	mWhiteKeyWidth = mDisplayWidth / ONE_DISPLAY_WHITE_KEY_NUM;
    	mOneOctaveWidth = mWhiteKeyWidth * 7;
    	mBlackKeyWidth = mWhiteKeyWidth / 1.6f;
    	mBlackKeyWidthHalf = mBlackKeyWidth / 2;
    	mBlackKeyLeftFromCenter = mBlackKeyWidth * 0.6f;
    	mBlackKeyRightFromCenter = mBlackKeyWidth * 0.4f;
    	mBlackKeyTouchMargin = mBlackKeyWidth * 0.2f;
    	
    	mWidth = (int)(WHITE_KEY_NUM * mWhiteKeyWidth);
    	mTwoLevelScrollStep = (int)(mWhiteKeyWidth * ONE_DISPLAY_WHITE_KEY_NUM);
    	
        mBmpBlackKey = Bitmap.createBitmap((int)mBlackKeyWidth, (int)mBlackKeyHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(mBmpBlackKey);
        mBlackKeyDrawable.setBounds(0, 0, (int)mBlackKeyWidth, (int)mBlackKeyHeight);
        mBlackKeyDrawable.draw(c);
        
        mLetterPaint.setTextSize(mWhiteKeyWidth / 3);
        
        setMeasuredDimension(mWidth, mHeight);
       // The container refreshes its scroll cursor, and the practice panel rebuilds its indicator
       // bitmaps to the new key widths.
       mContainer.updateScrollCursor();
       if(mPracticeModePanel != null)
    	   mPracticeModePanel.updateSize();
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mHeight);
	}
    
    /**
     * Starts an asynchronous load and returns at once. A call made while a load is running is
     * dropped, not queued.
     */
    public void setToneFromFile(int tone, boolean force) {
    	if(mToneLoading)return;
    	// Tones from 128 up are rejected; MIDIWriter receives the tone cast to a byte.
    	if(tone >= 128) return;
    	// Reloads only for a new tone, when nothing is loaded yet, or when forced.
    	if(mTone != tone || mSoundIDs[0] == -1 || force) {
    		mToneLoading = true;
    		mTone = tone;
    		// The dialog is built once and reused; it cannot be cancelled, so the user waits for
    		// the load.
    		if(mSetToneProgressDialog == null) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    			builder.setMessage(R.string.set_tone);
    			builder.setCancelable(false);
    			mSetToneProgressDialog = builder.create();
    		}
    		mSetToneProgressDialog.show();
    		new Thread(new Runnable() {
    			public void run() {
    				// If samples already exist, the whole pool is released and replaced, which
    				// discards every old sample in one step.
    				if(mSoundIDs[0] != -1) {
    					if(mSoundPool != null)
    						mSoundPool.release();
    					mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
    					if(mSoundPool == null) {
    						mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
    					}
    				}
    				boolean loaded = false;
    				// Bundled samples are only used when notes are held; otherwise every tone goes
    				// through MIDI generation.
    				if(mFixNoteValue) {
    					for(int i = 0 ; i < mPresetToneNum ; i++) {
    						if(mTone == mPresetTones[i]) {
    							// Each preset tone owns 62 consecutive raw resources starting at
    							// R.raw.tone000_120_36, so preset i, note j is that id + i * 62 + j. This relies on
    							// those resources having consecutive ids in this order, and on
    							// mPresetTones listing the tones in that same order.
    							int offset = i * SOUND_NUM;
    							for(int j = 0 ; j < SOUND_NUM; j++) {
    								mSoundIDs[j] = mSoundPool.load(mContext, R.raw.tone000_120_36 + offset + j, 1);
    							}
    							loaded = true;
    							break;
    						}
    					}
    				}
    				if(!loaded) {
    					// Regenerates the files for notes 36 to 97 unless mToneNotLoaded is still
    					// true, in which case files already in APP_DATA_FOLDER are loaded as they
    					// are. Index 0 reads 36.mid and index 61 reads 97.mid.
    					if(!mToneNotLoaded) {
	    					MIDIWriter.createMIDIFiles((byte)tone, 36, 97, mFixNoteValue);
    					}
	    					for(int i = 0 ; i < SOUND_NUM ; i++) {
	    						mSoundIDs[i] = mSoundPool.load(Main.APP_DATA_FOLDER + (i + 36) + ".mid", 1);
	    					}
    				}

    				// Cleared only at the end of the worker, so isToneLoading stays true for the
    				// whole load.
    				mToneLoading = false;
    				mToneNotLoaded = false;
    				mSetToneProgressDialog.dismiss();
    			}
    		}).start();
    	}
    }
    
    public int getTone() {
    	return mTone;
    }
    
    /**
     * Recording and practice are exclusive: in practice mode this shows a toast and returns false.
     * Calling it while already recording keeps the current take.
     */
    public boolean startRecording() {
    	if(mPracticeMode) {
    		Toast.makeText(mContext, "Please Quit Practice Mode", Toast.LENGTH_LONG).show();
    		return false;
    	} else {
    		if(mXPianoFileProcessor == null) mXPianoFileProcessor = new XPianoFileProcessor();
    		if(!mRecording) {
    			mXPianoFileProcessor.createNew();
    			mRecording = true;
    		}
    	}
    	return true;
    }
    
    public void stopRecording() {
    	if(mRecording) {
    		mRecording = false;
    		mXPianoFileProcessor.stopCreating();
    	}
    }
    
    public boolean isRecording() {
    	return mRecording;
    }
    
    public boolean isToneLoading() {
    	return mToneLoading;
    }
    
    /**
     * The panel is built on first use; its updateSize reads the key widths, so the view must
     * already be sized. invalidate is called only when the panel is created.
     */
    public void startPractice() {
    	mPracticeMode = true;
    	if(mPracticeModePanel == null) {
			mPracticeModePanel = new PracticeModePanel();
    		if(mXPianoFileProcessor == null) mXPianoFileProcessor = new XPianoFileProcessor();
			mPracticeModePanel.updateSize();
		    invalidate();
    	}
    }

    public void stopPractice() {
    	mPracticeMode = false;
    	// Setting mStop makes the panel's refresh thread exit, and that thread then resets the
    	// panel to its start.
    	if(mPracticeModePanel != null) {
    		mPracticeModePanel.stop();
    	}
    }
    
    /**
     * Builds the panel and file processor without entering practice mode.
     */
    public void createPracticePanel() {
    	if(mPracticeModePanel == null) {
			mPracticeModePanel = new PracticeModePanel();
    		if(mXPianoFileProcessor == null) mXPianoFileProcessor = new XPianoFileProcessor();
			mPracticeModePanel.updateSize();
    	}
    }

    /**
     * Plays back a list of key events against a clock. mTimes holds the file times divided by
     * mSpeed. While mUpdate is set, mCurrentTime is now − mStartTime. A worker thread posts
     * invalidate every 5 ms, and each draw moves through the events, so playback advances only as
     * the view redraws.
     */
    class PracticeModePanel{
    	/**
    	 * Black at 60% opacity.
    	 */
    	int mBackgroundColor = 0x99000000;
    	Paint mScaleSeparater = new Paint();
    	Paint mPanelSeparater;
    	Paint mTimingLinePaint;
    	TextPaint mFileNamePaint, mFileNamePaintTwoView;
    	/**
    	 * An indicator appears this many milliseconds before its event and travels down the panel.
    	 */
    	static final int INDICATOR_DISPLAY_TIME = 2000;
    	static final String PREF_KEY_PRACTICE_SOUND = "PREF_KEY_PRACTICE_SOUND";
    	static final String PREF_KEY_PRACTICE_WAIT = "PREF_KEY_PREF_WAIT";
    	static final String PREF_KEY_PRACTICE_PLAYSPEED = "REF_KEY_PRACTIVE_PLAY_SPEED";
    	/**
    	 * One flag per event, sized to XPianoFileProcessor.MAX_EVENT_NUM and cleared by load and
    	 * backToStart.
    	 */
    	boolean[] mSoundDone;
    	int mEventNum;
    	int mCurrentEvent;
    	int[] mKeys;
    	int[] mTimesOriginal;
    	int[] mTimes; 
    	int mFileNameY;
    	int mFileNameYTwoView;
    	int mFileNameX;
    	int mIndicatorHeight;
    	int mTimingLineHeight;
    	int mHeight;
    	int mCurrentTime;
    	/**
    	 * Keeps only the low 32 bits of the clock. The (int) casts on the differences in draw and
    	 * pause still give the correct elapsed time.
    	 */
    	int mStartTime;
    	/**
    	 * mUpdate means the clock is running. mStop means no run is active and the refresh thread
    	 * should end. mWaiting means the panel paused for the user's key.
    	 */
    	boolean mUpdate;
    	boolean mStop;
    	boolean mPause;
    	boolean mSound;
    	boolean mWait;
    	boolean mWaiting;
    	int mNextKey;
    	int mNextKeyId;
    	float mSpeed;
    	/**
    	 * Clock value to continue from on resume; it is negative during the lead-in.
    	 */
    	int mElapsedTime;
    	Bitmap mTimingIndicatorForBlackKey, mTimingIndicatorForBlackKeyDone, mTimingIndicatorForWhiteKey, mTimingIndicatorForWhiteKeyDone;
    	ImageButton mPlayPauseButton;

    	/**
    	 * Posted from the refresh thread so that invalidate runs on the UI thread.
    	 */
    	final Runnable invalidate = new Runnable() {
			public void run() {
				invalidate();
			}
		};
	
		/**
		 * Loads the persisted sound, wait and speed settings (defaults true, false and 1.0);
		 * KeyboardOld.savePreferences writes them back.
		 */
		PracticeModePanel() {
			mScaleSeparater.setARGB(255, 0, 0, 0);
			mPanelSeparater = new Paint();
			mPanelSeparater.setARGB(255, 255, 255, 255);
			mTimingLinePaint = new Paint();
			mTimingLinePaint.setARGB(0xa0, 0xff, 0x00, 0x00);
			mTimingLinePaint.setStrokeWidth(2);
			
			mFileNamePaint = new TextPaint();
			mFileNamePaint.setARGB(220, 255, 255, 255);
			mFileNamePaint.setAntiAlias(true);
			mFileNamePaint.setDither(true);
			mFileNamePaint.setTextSize(mContext.getResources().getDimension(R.dimen.file_name_text));
			mFileNamePaint.setTextAlign(Align.LEFT);
			
			mFileNamePaintTwoView = new TextPaint(mFileNamePaint);
			// The two-level view uses text at 75% size.
			mFileNamePaintTwoView.setTextSize(mFileNamePaint.getTextSize() * 0.75f);
			
			mFileNameY = (int)(mFileNamePaint.getTextSize() * 1.2);
			mFileNameX = (int)(mFileNamePaint.getTextSize() * 0.5);
			
			mSoundDone = new boolean[XPianoFileProcessor.MAX_EVENT_NUM];
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			mSound = pref.getBoolean(PREF_KEY_PRACTICE_SOUND, true);
			mWait = pref.getBoolean(PREF_KEY_PRACTICE_WAIT, false);
			mSpeed = pref.getFloat(PREF_KEY_PRACTICE_PLAYSPEED, 1.0f);
			
		}
		
		void setPlayPauseButton(ImageButton btn) {
			mPlayPauseButton = btn;
		}
		
		/**
		 * Clips to the panel's own mHeight (one third of the keyboard) across the full keyboard
		 * width. update is true only for the call that may advance and sound events.
		 */
		void draw(Canvas canvas, boolean update) {
	    	canvas.save();
	    	canvas.clipRect(0, 0, mWidth, mHeight);
	    	canvas.drawColor(mBackgroundColor);
	    	canvas.drawLine(0, mTimingLineHeight, mWidth, mTimingLineHeight, mTimingLinePaint);
	    	if(mUpdate) mCurrentTime = (int)(System.currentTimeMillis() - mStartTime);
	    	int scrollX = mContainer.getScrollX();
	    	if(mTwoLevelView) {
	    		if(update) {
			    	canvas.save();
			    	// translate(mDisplayWidth) roughly cancels the −mTwoLevelScrollStep shift
			    	// applied by onDraw, and scale(1, 2) undoes the halving. The text therefore
			    	// appears at the visible left edge (scrollX) at normal height.
			    	canvas.translate(mDisplayWidth, 0);
			    	canvas.scale(1, 2);
			    	if(mXPianoFileProcessor.getFileName() != null)
			    		canvas.drawText(mXPianoFileProcessor.getFileName(), mFileNameX + scrollX, mFileNameYTwoView, mFileNamePaintTwoView);
			    	if(mStop) {
				    	// Shows the total length in seconds at the current speed: a last event at
				    	// 30000 ms with speed 1.5 shows "0 / 20.0".
				    	String time = String.format("0 / %.1f", mXPianoFileProcessor.getLastEventTime() / 1000.0 / mSpeed);
				    	canvas.drawText(time, mFileNameX + scrollX, mFileNameYTwoView * 2, mFileNamePaintTwoView);
			    	} else {
				    	String time = String.format("%.1f / %.1f", mCurrentTime / 1000.0, mXPianoFileProcessor.getLastEventTime() / 1000.0 / mSpeed);
				    	canvas.drawText(time, mFileNameX + scrollX, mFileNameYTwoView * 2, mFileNamePaintTwoView);
			    	}
			    	canvas.restore();
	    		}
	    	} else {
	    		if(mXPianoFileProcessor.getFileName() != null)
	    			canvas.drawText(mXPianoFileProcessor.getFileName(), mFileNameX + scrollX, mFileNameY, mFileNamePaint);
		    	if(mStop) {
			    	String time = String.format("0 / %.1f", mXPianoFileProcessor.getLastEventTime() / 1000.0 / mSpeed);
			    	canvas.drawText(time, mFileNameX + scrollX, mFileNameY * 2, mFileNamePaint);
		    	} else {
			    	String time = String.format("%.1f / %.1f", mCurrentTime / 1000.0, mXPianoFileProcessor.getLastEventTime() / 1000.0 / mSpeed);
			    	canvas.drawText(time, mFileNameX + scrollX, mFileNameY * 2, mFileNamePaint);
		    	}
	    	}
	    	
	    	// Assumes events are in ascending time. The loop starts at mCurrentEvent, moves that
	    	// pointer past events already passed, and stops at the first event beyond the display
	    	// window.
	    	for(int i = mCurrentEvent ; i < mEventNum ; i++) {
	    		if(mTimes[i] < mCurrentTime) {
	    			mCurrentEvent = i;
	    			// Passing the last event sets mStop; the refresh thread then leaves its loop
	    			// and calls backToStart.
	    			if(mCurrentEvent == mEventNum - 1) {
	    				mStop = true;
						break;
	    			}
	    			continue;
	    		}
	    		else if(mTimes[i] > mCurrentTime + INDICATOR_DISPLAY_TIME) {
	    			break;
	    		}
	    		// With mHeight 200, an event 2000 ms ahead has top 0, one 1000 ms ahead has top
	    		// 100, and one that is due has top 200.
	    		int top = mHeight - (int)(mHeight * (mTimes[i] - mCurrentTime) / INDICATOR_DISPLAY_TIME);
	    		// An event triggers once its 5 px indicator reaches the timing line. With mHeight
	    		// 200, the line is at 166, so the event triggers at top ≥ 161, about 390 ms before
	    		// its time.
	    		if(update && mIndicatorHeight + top >= mTimingLineHeight && !mSoundDone[i]) {
	    			if(mKeys[i] >= 0 && mKeys[i] < SOUND_NUM) {
		    			// In wait mode the clock pauses with this event's key as mNextKey;
		    			// playTouchedKey resumes it when that key is touched.
		    			if(mWait) {
		    				mWaiting = true;
		    				mNextKeyId = i;
	    					mNextKey = mKeys[i];
	    					pause();
		    			} else {
		    				if(mSound) {
				    			float vol;
				    			if(mVolumeAdjustment)
				    				vol = 0.1f + 0.9f * (SOUND_NUM - mKeys[i]) / SOUND_NUM;
				    			else
				    				vol = 1;
		    					mSoundPool.play(mSoundIDs[mKeys[i]], vol, vol, 1, 0, mPitch);
		    				}
			    			mSoundDone[i] = true;
	    					mNextKeyId = i + 1;
	    					mNextKey = mKeys[i + 1];
		    			}
	    			} else {
	    				// Keys outside 0 to 61 are marked done without any sound.
	    				mSoundDone[i] = true;
	    			}
	    		}
	    		// Horizontal placement follows drawOneOctave: the octave times the octave width,
	    		// plus the white column or black-key boundary for the semitone.
	    		float left_base = (mKeys[i] / 12) * mOneOctaveWidth;
	    		switch(mKeys[i] % 12) {
	    		case 0:
	    			if(mSoundDone[i])
		    			canvas.drawBitmap(mTimingIndicatorForWhiteKeyDone, left_base, top, null);
	    			else
		    			canvas.drawBitmap(mTimingIndicatorForWhiteKey, left_base, top, null);
	    			break;
				case 1:
	    			if(mSoundDone[i])
		    			canvas.drawBitmap(mTimingIndicatorForBlackKeyDone, mWhiteKeyWidth + left_base - mBlackKeyLeftFromCenter, top, null);
	    			else
		    			canvas.drawBitmap(mTimingIndicatorForBlackKey, mWhiteKeyWidth + left_base - mBlackKeyLeftFromCenter, top, null);
	    			break;
				case 2:
	    			if(mSoundDone[i])
		    			canvas.drawBitmap(mTimingIndicatorForWhiteKeyDone, mWhiteKeyWidth + left_base, top, null);
	    			else
		    			canvas.drawBitmap(mTimingIndicatorForWhiteKey, mWhiteKeyWidth + left_base, top, null);
	    			break;
				case 3:
	    			if(mSoundDone[i])
		    			canvas.drawBitmap(mTimingIndicatorForBlackKeyDone, 2 * mWhiteKeyWidth + left_base - mBlackKeyLeftFromCenter, top, null);
	    			else
		    			canvas.drawBitmap(mTimingIndicatorForBlackKey, 2 * mWhiteKeyWidth + left_base - mBlackKeyLeftFromCenter, top, null);
	    			break;
				case 4:
	    			if(mSoundDone[i])
		    			canvas.drawBitmap(mTimingIndicatorForWhiteKeyDone, 2 * mWhiteKeyWidth + left_base, top, null);
	    			else
		    			canvas.drawBitmap(mTimingIndicatorForWhiteKey, 2 * mWhiteKeyWidth + left_base, top, null);
	    			break;
				case 5:
	    			if(mSoundDone[i])
		    			canvas.drawBitmap(mTimingIndicatorForWhiteKeyDone, 3 * mWhiteKeyWidth + left_base, top, null);
	    			else
		    			canvas.drawBitmap(mTimingIndicatorForWhiteKey, 3 * mWhiteKeyWidth + left_base, top, null);
	    			break;
				case 6:
	    			if(mSoundDone[i])
		    			canvas.drawBitmap(mTimingIndicatorForBlackKeyDone, 4 * mWhiteKeyWidth + left_base - mBlackKeyLeftFromCenter, top, null);
	    			else
		    			canvas.drawBitmap(mTimingIndicatorForBlackKey, 4 * mWhiteKeyWidth + left_base - mBlackKeyLeftFromCenter, top, null);
	    			break;
				case 7:
	    			if(mSoundDone[i])
		    			canvas.drawBitmap(mTimingIndicatorForWhiteKeyDone, 4 * mWhiteKeyWidth + left_base, top, null);
	    			else
		    			canvas.drawBitmap(mTimingIndicatorForWhiteKey, 4 * mWhiteKeyWidth + left_base, top, null);
	    			break;
				case 8:
	    			if(mSoundDone[i])
		    			canvas.drawBitmap(mTimingIndicatorForBlackKeyDone, 5 * mWhiteKeyWidth + left_base - mBlackKeyLeftFromCenter, top, null);
	    			else
		    			canvas.drawBitmap(mTimingIndicatorForBlackKey, 5 * mWhiteKeyWidth + left_base - mBlackKeyLeftFromCenter, top, null);
	    			break;
				case 9:
	    			if(mSoundDone[i])
		    			canvas.drawBitmap(mTimingIndicatorForWhiteKeyDone, 5 * mWhiteKeyWidth + left_base, top, null);
	    			else
		    			canvas.drawBitmap(mTimingIndicatorForWhiteKey, 5 * mWhiteKeyWidth + left_base, top, null);
	    			break;
				case 10:
	    			if(mSoundDone[i])
		    			canvas.drawBitmap(mTimingIndicatorForBlackKeyDone, 6 * mWhiteKeyWidth + left_base - mBlackKeyLeftFromCenter, top, null);
	    			else
		    			canvas.drawBitmap(mTimingIndicatorForBlackKey, 6 * mWhiteKeyWidth + left_base - mBlackKeyLeftFromCenter, top, null);
	    			break;
				case 11:
	    			if(mSoundDone[i])
		    			canvas.drawBitmap(mTimingIndicatorForWhiteKeyDone, 6 * mWhiteKeyWidth + left_base, top, null);
	    			else
		    			canvas.drawBitmap(mTimingIndicatorForWhiteKey, 6 * mWhiteKeyWidth + left_base, top, null);
	    			break;
					
				}
	    	}
	    	
	    	canvas.restore();
		}
		
		void currentTimeControll(int offset) {
			// While the clock runs, the next draw recomputes mCurrentTime from mStartTime, so this
			// value only lasts while paused or stopped.
			mCurrentTime = offset;
			if(mCurrentTime < 0) mCurrentTime = 0;
		}

		/**
		 * Copies the loaded file's events and leaves the panel stopped with a lead-in clock of
		 * −2000 × 5 / 4 = −2500 ms. This lets the first indicators scroll in before time 0.
		 */
		void load() {
			if(mStop) stop();
			mEventNum = mXPianoFileProcessor.getEventNum();
			mKeys = mXPianoFileProcessor.getKeys();
			mTimesOriginal = mXPianoFileProcessor.getTimes();
			mTimes = new int[mTimesOriginal.length];
			mStop = true;
			mUpdate = false;
			mElapsedTime = -INDICATOR_DISPLAY_TIME * 5 / 4;
			mStartTime = (int)System.currentTimeMillis();
			mCurrentTime = mElapsedTime;
			for(int i = 0 ; i < mEventNum ; i++)
				mSoundDone[i] = false;
			setSpeed(mSpeed);
		}
		
		public void stop() {
			mStop = true;
		}
		
		boolean isUpdating() {
			return mUpdate;
		}
		
		/**
		 * Stores the clock position for resume. It needs setPlayPauseButton to have been called.
		 */
		void pause() {
			if(mUpdate) {
				mUpdate = false;
				mElapsedTime = (int)(System.currentTimeMillis() - mStartTime);
				mPlayPauseButton.setImageResource(R.drawable.play);
			}
		}
		
		void resume() {
			// Does nothing while already running or when no events are loaded. At the first event,
			// the expected key is set to the first event's key.
			if(!mUpdate && mEventNum != 0) {
				if(mCurrentEvent == 0) {
				mNextKeyId = 0;
					mNextKey = mKeys[0];
				}
				mUpdate = true;
				// Continues the clock from mElapsedTime. For example, with −2500 the clock reads
				// −2500 and counts up.
				mStartTime = (int)(System.currentTimeMillis() - mElapsedTime);
				// A refresh thread starts only when the run was stopped. Pausing leaves mStop
				// false, so the same thread keeps running and is reused on resume.
				if(mStop) {
					mStop = false;
					new Thread(new Runnable() {
						public void run() {
							while(!mStop) {
								post(invalidate);
								try {
									Thread.sleep(5);
								} catch(Exception e) {}
							}
							backToStart();
						    post(invalidate);
						}
					}).start();
				}
				mPlayPauseButton.setImageResource(R.drawable.pause);
			}
		}

		/**
		 * Runs on the refresh thread, which is why the button change is posted to the UI thread.
		 */
		void backToStart() {
			mStop = true;
			mUpdate = false;
			mCurrentEvent = 0;
			mElapsedTime = -INDICATOR_DISPLAY_TIME * 5 / 4;
			mCurrentTime = mElapsedTime;
			for(int i = 0 ; i < mEventNum ; i++)
				mSoundDone[i] = false;
			post(new Runnable() {
				public void run() {
					mPlayPauseButton.setImageResource(R.drawable.play);		
				}
			});
		}
		
		void sound(boolean sound) {
			mSound = sound;
		}
		
		void toggleSound() {
			mSound = !mSound;
		}
				
		/**
		 * Needs the keyboard geometry. The panel is one third of the keyboard height, with the
		 * timing line at 5/6 of the panel, and the indicator bitmaps are 5 px tall and match the
		 * key widths. The two "done" variants share one fill colour.
		 */
		void updateSize() {
	    	mHeight = KeyboardOld.this.mHeight / 3;
			mTimingLineHeight = 5 * mHeight / 6;
			mIndicatorHeight = 5;
			Canvas canvas = new Canvas();
	        mTimingIndicatorForBlackKey = Bitmap.createBitmap((int)mBlackKeyWidth, mIndicatorHeight, Bitmap.Config.ARGB_8888);
	        canvas.setBitmap(mTimingIndicatorForBlackKey);
	        canvas.drawColor(0xff00ffff); 
	        mTimingIndicatorForBlackKeyDone = Bitmap.createBitmap((int)mBlackKeyWidth, mIndicatorHeight, Bitmap.Config.ARGB_8888);
	        canvas.setBitmap(mTimingIndicatorForBlackKeyDone);
	        canvas.drawColor(0xff00ff00); 
	        mTimingIndicatorForWhiteKey = Bitmap.createBitmap((int)mWhiteKeyWidth, mIndicatorHeight, Bitmap.Config.ARGB_8888);
	        canvas.setBitmap(mTimingIndicatorForWhiteKey);
	        canvas.drawColor(0xff0000ff); 
	        mTimingIndicatorForWhiteKeyDone = Bitmap.createBitmap((int)mWhiteKeyWidth, mIndicatorHeight, Bitmap.Config.ARGB_8888);
	        canvas.setBitmap(mTimingIndicatorForWhiteKeyDone);
	        canvas.drawColor(0xff00ff00); 
		}
		
		/**
		 * Recomputes every scaled time from the originals, so repeated changes do not compound;
		 * 3000 ms at speed 2 becomes 1500.
		 */
		void setSpeed(float speed) {
			mSpeed = speed;
			for(int i = 0 ; i < mEventNum ; i++)
				mTimes[i] = (int)(mTimesOriginal[i] / speed);
		}
    	
    }
}
