/*
 * Hosts a KeyboardOld inside a ScrollView and draws a fixed strip across the top with left and
 * right scroll buttons and a translucent cursor marking the visible part of the keyboard. Holding
 * a button starts a thread that posts a scroll step every 10 ms; touching or dragging the bar
 * between the buttons moves the view to that spot. Touches below the strip play keys through the
 * keyboard, can drag the view when hold is enabled, and can start an auto-scroll on release.
 * onSizeChanged must run before the step and cursor sizes are valid, and loadPreferences sets the
 * mode flags that touch handling reads. Worker threads only post Runnables, so every actual scroll
 * happens on the UI thread.
 */
package com.pelveza.pianofull;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class KeyboardContainerOld extends ScrollView {
	KeyboardOld mKeyboard;
	Context mContext;
	int mScrollBarHeight, mScrollButtonWidth;
	Bitmap mBmpScrollLeft, mBmpScrollRight;
	/**
	 * Written on the UI thread and read by the button-repeat thread's loop; clearing it on finger
	 * lift ends that loop.
	 */
	volatile boolean mScrolling;
	int mScrollStepTrackBall, mScrollStepButton;
	float mScrollCursorStep;
	int mScrollCursorWidth;
	int mScrollBarWidth, mWidth;
	Paint mScrollBarPaint, mScrollCursorPaint;
	float mPreX, mRemainScroll;
	boolean mHoldEnabled;
	/**
	 * Set when a down lands on the bar between the buttons, so later MOVE events drag the cursor
	 * and the UP only clears the flag.
	 */
	boolean mHoldScrollCursor;
	boolean mTwoLevelView;
	boolean mAutoScrollActive;
	boolean mSoundWithMove;
	int mAutoScrollStepNum;
	int mAutoScrollStep;
	int mAutoScrollDst;
	boolean mAutoScrolling;

	public KeyboardContainerOld(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public void init(Context context) {
		mContext = context;

		mKeyboard = new KeyboardOld(context, this);
		addView(mKeyboard);
		// Auto-scroll is spread over this many posted steps, and a distance of this many pixels or
		// less is not auto-scrolled.
		mAutoScrollStepNum = 15;
		mScrollBarHeight = (int) context.getResources().getDimension(
				R.dimen.scroll_bar_height);
		mScrollButtonWidth = (int) context.getResources().getDimension(
				R.dimen.scroll_button_width);

		mBmpScrollLeft = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.btn_scroll_left);
		mBmpScrollRight = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.btn_scroll_right);
		if (mBmpScrollLeft.getWidth() != mScrollBarWidth
				|| mBmpScrollLeft.getHeight() != mScrollBarHeight) {
			mBmpScrollLeft = Bitmap.createScaledBitmap(mBmpScrollLeft,
					mScrollButtonWidth, mScrollBarHeight, true);
			mBmpScrollRight = Bitmap.createScaledBitmap(mBmpScrollRight,
					mScrollButtonWidth, mScrollBarHeight, true);
		}

		mScrollBarPaint = new Paint();
		mScrollBarPaint.setARGB(255, 0, 0, 0);
		mScrollBarPaint.setStrokeWidth(2);
		mScrollCursorPaint = new Paint();
		mScrollCursorPaint.setARGB(128, 0, 128, 255);

		setFocusable(true);
		requestFocus();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		// The bar spans the width between the two buttons, e.g. w=800 with 60 px buttons gives a
		// 680 px bar.
		mScrollBarWidth = w - mScrollButtonWidth * 2;
		mKeyboard.updateSize(w, h, mScrollBarHeight, mScrollBarWidth);
		mScrollStepTrackBall = (int) (mKeyboard.mWhiteKeyWidth);
		// One button step is a sixth of a white key plus one pixel, e.g. 60 px keys give 11 px per
		// post.
		mScrollStepButton = (int) (mKeyboard.mWhiteKeyWidth / 6) + 1;
		mAutoScrollStep = mScrollStepButton / 2;
		// Maps scroll pixels to bar pixels, e.g. a 680 px bar over a 3400 px keyboard gives 0.2.
		mScrollCursorStep = (float) mScrollBarWidth / mKeyboard.mWidth;
		// The cursor width is the visible share of the keyboard projected onto the bar, plus 2 px.
		mScrollCursorWidth = (int) (mScrollBarWidth
				* KeyboardOld.ONE_DISPLAY_WHITE_KEY_NUM
				* mKeyboard.mWhiteKeyWidth / mKeyboard.mWidth) + 2;
		if (mTwoLevelView) {
			mScrollCursorWidth += mScrollBarWidth * mKeyboard.mTwoLevelScrollStep / mKeyboard.mWidth - 1;
		}
	}

	/**
	 * Recomputes the same steps and cursor geometry as onSizeChanged, for changes to key width or
	 * view mode made after layout.
	 */
	public void updateScrollCursor() {
		mScrollStepTrackBall = (int) (mKeyboard.mWhiteKeyWidth);
		mScrollStepButton = (int) (mKeyboard.mWhiteKeyWidth / 6) + 1;
		mAutoScrollStep = mScrollStepButton / 2;
		mScrollCursorStep = (float) mScrollBarWidth / mKeyboard.mWidth;
		mScrollCursorWidth = (int) (mScrollBarWidth
				* KeyboardOld.ONE_DISPLAY_WHITE_KEY_NUM
				* mKeyboard.mWhiteKeyWidth / mKeyboard.mWidth) + 2;
		if (mTwoLevelView) {
			mScrollCursorWidth += mScrollBarWidth * mKeyboard.mTwoLevelScrollStep / mKeyboard.mWidth - 1;
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// Any new touch ends a running auto-scroll loop.
		mAutoScrolling = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (event.getY() <= mScrollBarHeight) {
				// The button hit area reaches a quarter cursor width into the bar.
				if (event.getX() <= mScrollButtonWidth + mScrollCursorWidth / 4) {
					mScrolling = true;
					// Posts scrollLeft every 10 ms until the next UP or CANCEL clears mScrolling.
					new Thread(new Runnable() {
						public void run() {
							while (mScrolling) {
								post(scrollLeft);
								try {
									Thread.sleep(10);
								} catch (Exception e) {

								}
							}
						}
					}).start();
					result = true;
				} else if (event.getX() >= mWidth - mScrollButtonWidth
						- mScrollCursorWidth / 4) {
					mScrolling = true;
					new Thread(new Runnable() {
						public void run() {
							while (mScrolling) {
								post(scrollRight);
								try {
									Thread.sleep(10);
								} catch (Exception e) {

								}
							}
						}
					}).start();
					result = true;
				} else {
					// Fraction of the bar where the cursor's left edge sits when centred under the
					// finger, e.g. x=400, 60 px button, 100 px cursor, 680 px bar gives
					// (400-60-50)/680 ≈ 0.43.
					float position = (event.getX() - mScrollButtonWidth - mScrollCursorWidth / 2)
							/ mScrollBarWidth;
					int newscroll = (int) (position * mKeyboard.getWidth());
					// Clamps at the left end; near the right end it pins the view to one or, in
					// two-level view, two screens of white keys from the keyboard's end.
					if (newscroll < 0) {
						scrollTo(0, 0);
					} else if (!mTwoLevelView && newscroll
							+ mKeyboard.mTwoLevelScrollStep > mKeyboard.getWidth()) {
						scrollTo((int) (mKeyboard.getWidth() - Keyboard.ONE_DISPLAY_WHITE_KEY_NUM
								* mKeyboard.mWhiteKeyWidth), 0);
					} else if (mTwoLevelView && newscroll
							+ mKeyboard.mTwoLevelScrollStep * 2 > mKeyboard.getWidth()) {
						scrollTo((int) (mKeyboard.getWidth() - 2
								* Keyboard.ONE_DISPLAY_WHITE_KEY_NUM
								* mKeyboard.mWhiteKeyWidth), 0);
					} else {
						scrollTo((int) (mKeyboard.getWidth() * position), 0);
					}
					mHoldScrollCursor = true;
					result = true;
				}
			} else {
				// Key hit testing uses keyboard coordinates, so the scroll offset is added to the
				// touch x.
				mKeyboard.playTouchedKey(
						(int) (event.getX()) + this.getScrollX(),
						(int) (event.getY()));
				if (mHoldEnabled)
					mPreX = event.getX();
				invalidate();
				result = true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			// The release ends whichever gesture the down started; only a plain key touch can
			// start an auto-scroll.
			if (mScrolling)
				mScrolling = false;
			else if (mHoldScrollCursor)
				mHoldScrollCursor = false;
			else if (mAutoScrollActive && !mTwoLevelView && event.getY() >= mScrollBarHeight) {
				// auto scroll in mAutoScrollStepNum steps
				mAutoScrollDst = (int) (event.getX() + getScrollX() - mWidth / 2);
				if (Math.abs(mAutoScrollDst - getScrollX()) > mAutoScrollStepNum) {
					mAutoScrolling = true;
					if (event.getRawX() >= mWidth / 2)
						mAutoScrollStep = Math.abs(mAutoScrollStep);
					else
						mAutoScrollStep = -Math.abs(mAutoScrollStep);
					// The step is the remaining distance split into equal parts, e.g. 300 px over
					// 15 steps gives 20 px per post every 5 ms; integer division drops the
					// remainder.
					mAutoScrollStep = (mAutoScrollDst - getScrollX())
							/ mAutoScrollStepNum;
					new Thread(new Runnable() {
						public void run() {
							int c = 0;
							while (mAutoScrolling && c < mAutoScrollStepNum) {
								++c;
								post(scrollAuto);
								try {
									Thread.sleep(5);
								} catch (Exception e) {

								}
							}
						}
					}).start();
				}
			}
			// Every release stops the current sound and resets mPreSound, so the next touch starts
			// fresh.
			mKeyboard.stopCurrentSound();
			mKeyboard.mPreSound = -1;
			invalidate();
			result = true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (mHoldScrollCursor) {
				float position = (event.getX() - mScrollButtonWidth - mScrollCursorWidth / 2)
						/ mScrollBarWidth;
				int newscroll = (int) (position * mKeyboard.getWidth());
				if (newscroll < 0) {
					scrollTo(0, 0);
				} else if (!mTwoLevelView && newscroll
						+ mKeyboard.mTwoLevelScrollStep > mKeyboard.getWidth()) {
					scrollTo((int) (mKeyboard.getWidth() - Keyboard.ONE_DISPLAY_WHITE_KEY_NUM
							* mKeyboard.mWhiteKeyWidth), 0);
				} else if (mTwoLevelView && newscroll
						+ mKeyboard.mTwoLevelScrollStep * 2 > mKeyboard.getWidth()) {
					scrollTo((int) (mKeyboard.getWidth() - 2
							* Keyboard.ONE_DISPLAY_WHITE_KEY_NUM
							* mKeyboard.mWhiteKeyWidth), 0);
				} else {
					scrollTo((int) (mKeyboard.getWidth() * position), 0);
				}
			} else if (event.getY() >= mScrollBarHeight) {
				if (mHoldEnabled) {
					// Moving the finger left scrolls right; moves under one pixel are ignored, and
					// jumps over 80 px only rebase mPreX without scrolling.
					int scrollamount = (int) (mPreX - event.getX());
					if (scrollamount < 1 && scrollamount > -1)
						;
					else if (scrollamount > 80 || scrollamount < -80)
						mPreX = event.getX();
					else {
						if (mTwoLevelView && getScrollX()
								+ scrollamount + mKeyboard.mTwoLevelScrollStep * 2 > mKeyboard
										.getWidth()) {
							scrollTo((int) (mKeyboard.getWidth() - 2
									* Keyboard.ONE_DISPLAY_WHITE_KEY_NUM
									* mKeyboard.mWhiteKeyWidth), 0);
						} else {
							scrollBy(scrollamount, 0);
							// keep the fractional remainder of the move
							mPreX = event.getX()
									+ (mPreX - event.getX() - scrollamount);
						}
					}
				}
				// With sound-with-move on, dragging across keys keeps playing the key under the
				// finger.
				if (mSoundWithMove) {
					mKeyboard.playTouchedKeyWithMove(
							(int) (event.getX()) + this.getScrollX(),
							(int) (event.getY()));
					invalidate();
				}
			}
			result = true;
		} else // not defined
			result = false;
		return result;
	}

	public void savePreferences() {
		mKeyboard.savePreferences();
	}

	/**
	 * Reads the four mode flags; without saved values, sound-with-move and hold are on, and
	 * auto-scroll and two-level view are off.
	 */
	public void loadPreferences() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		mSoundWithMove = pref.getBoolean(Main.PREF_KEY_SOUND_WITH_MOVE, true);
		mAutoScrollActive = pref.getBoolean(Main.PREF_KEY_AUTOSCROLL, false);
		mHoldEnabled = pref.getBoolean(Main.PREF_KEY_HOLD_MAIN_KEYBOARD, true);
		mTwoLevelView = pref.getBoolean(Main.PREF_KEY_TWO_LEVEL_VIEW, false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Undoes the scroll offset so the strip stays fixed on screen while the content scrolls
		// under it.
		canvas.translate(this.getScrollX(), 0);
		canvas.drawLine(0, 1, mWidth, 1, mScrollBarPaint);
		canvas.drawLine(0, mScrollBarHeight - 1, mWidth,
				mScrollBarHeight - 1, mScrollBarPaint);
		canvas.drawBitmap(mBmpScrollLeft, 0, 0, null);
		canvas.drawBitmap(mBmpScrollRight, mWidth - mScrollButtonWidth, 0, null);
		// From here drawing is in bar coordinates, starting just right of the left button.
		canvas.translate(mScrollButtonWidth, 0);
		mKeyboard.drawFullKeyboard(canvas);
		// The cursor's left edge is the scroll offset times mScrollCursorStep, e.g. 1000 × 0.2 =
		// 200 px into the bar.
		canvas.drawRect(
				mScrollCursorStep * this.getScrollX(),
				2,
				mScrollCursorStep * this.getScrollX() + 1
						+ mScrollCursorWidth, mScrollBarHeight,
				mScrollCursorPaint);
		canvas.restore();
	}

	final Runnable scrollLeft = new Runnable() {
		public void run() {
			scrollBy(-mScrollStepButton, 0);
		}
	};

	final Runnable scrollRight = new Runnable() {
		public void run() {
			// In two-level view a step is taken only while it stays below the keyboard width minus
			// two two-level steps.
			if (mTwoLevelView) {
				if (getScrollX() + mScrollStepButton < mKeyboard.getWidth()
						- mKeyboard.mTwoLevelScrollStep * 2) {
					scrollBy(mScrollStepButton, 0);
				}
			} else {
				scrollBy(mScrollStepButton, 0);
			}
		}
	};

	final Runnable scrollAuto = new Runnable() {
		public void run() {
			scrollBy(mAutoScrollStep, 0);
		}
	};
}
