/*
 * Hosts a Keyboard view inside a ScrollView and splits the screen into a top strip
 * mScrollBarHeight tall and a key area below it. Touches in the key area are shifted by the
 * horizontal scroll offset and handed to the Keyboard to play, press, release or stop keys.
 * Touches in the strip scroll the view, either through left and right buttons or by jumping to the
 * tapped spot between them. onSizeChanged derives scroll steps and the cursor size from the
 * Keyboard's measured widths, and loadPreferences sets the flags the touch handler tests. onDraw
 * keeps the strip pinned on screen, with a translucent cursor marking the part of the keyboard on
 * view.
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

public class KeyboardContainer extends ScrollView{
	Keyboard mKeyboard;
	
	boolean mHoldEnabled;
	/**
	 * X of the tracked pointer at the last drag step, kept with its fraction so slow drags still
	 * add up to whole pixels.
	 */
	float mPreX;
	/**
	 * Pointer index read during drag scrolling; set only when hold is enabled on ACTION_DOWN, and
	 * reset to 0 when a pointer lifts.
	 */
	int mPreIndex;
	
	boolean mScrolling;

	Paint mScrollBarPaint;
	Paint mScrollCursorPaint;
	
	Bitmap mBmpScrollLeft;
	Bitmap mBmpScrollRight;
	int mScrollBarHeight;
	int mScrollButtonWidth;
	int mScrollBarWidth;
	float mRemainScroll;
	
	float mScrollCursorStep;	//from canvas to cursor
	int mScrollCursorWidth;
	int mScrollStepButton;
	int mScrollStepTrackBall;
	
	boolean mSoundWithMove;
	/**
	 * Snapshot of the Keyboard's pressed-key slots taken before a slide, used afterwards to find
	 * keys no longer held.
	 */
	int[] mPressedKeyListCopy = new int[Keyboard.MAX_CHORD];
	
	Context mContext;
	int mWidth;
	
	public KeyboardContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		mContext = context;
		mKeyboard = new Keyboard(context, this);

		addView(mKeyboard);
		
		// Number of posts an auto-scroll is split into; also the minimum distance in pixels that
		// starts one.
		mAutoScrollStepNum = 15;
		
		mScrollBarHeight = (int)context.getResources().getDimension(R.dimen.scroll_bar_height);
		mScrollButtonWidth = (int)context.getResources().getDimension(R.dimen.scroll_button_width);
		
		mBmpScrollLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_scroll_left);
		mBmpScrollRight = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_scroll_right);
		if (mBmpScrollLeft.getWidth() != mScrollBarWidth ||
			mBmpScrollLeft.getHeight() != mScrollBarHeight) {
			mBmpScrollLeft = Bitmap.createScaledBitmap(mBmpScrollLeft, mScrollButtonWidth, mScrollBarHeight, true);
			mBmpScrollRight = Bitmap.createScaledBitmap(mBmpScrollRight, mScrollButtonWidth, mScrollBarHeight, true);
		}
		mScrollBarPaint = new Paint();
		mScrollBarPaint.setARGB(255, 0, 0, 0);
		mScrollBarPaint.setStrokeWidth(2.0f);
		
		mScrollCursorPaint = new Paint();
		mScrollCursorPaint.setARGB(128, 0, 128, 255);

		setFocusable(true);
        requestFocus();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		// The cursor track lies between the two buttons, e.g. w=800 with 60 px buttons leaves 680
		// px.
		mScrollBarWidth = w - mScrollButtonWidth * 2;
		
		mKeyboard.updateSize(w, h, mScrollBarHeight, mScrollBarWidth);
		mScrollStepTrackBall = (int) mKeyboard.mWhiteKeyWidth;
		// A button tap scrolls a quarter of a white key plus one pixel, e.g. 40 px keys give 11
		// px; auto-scroll starts from half of that.
		mScrollStepButton = (int) (mKeyboard.mWhiteKeyWidth / 4.0f) + 1;
		mAutoScrollStep = mScrollStepButton / 2;
		
		// Maps keyboard pixels to track pixels, e.g. 680/4000 = 0.17; onDraw multiplies the scroll
		// offset by it to place the cursor.
		mScrollCursorStep = (float)mScrollBarWidth / (float)mKeyboard.mWidth;
		mScrollCursorWidth = mScrollBarWidth * mKeyboard.mDisplayWidth / mKeyboard.mWidth + 2;
		// In two-level view the cursor is widened by the track share of mTwoLevelScrollStep, so
		// this depends on mTwoLevelView being loaded before the size change.
		if (mTwoLevelView) {
			mScrollCursorWidth += mScrollBarWidth * mKeyboard.mTwoLevelScrollStep / mKeyboard.mWidth - 1;
		}
	}
	
	/**
	 * Recomputes the values from onSizeChanged using the Keyboard's current widths, but with a
	 * button step of a sixth of a white key instead of a quarter.
	 */
	public void updateScrollCursor() {
		mScrollStepTrackBall = (int) mKeyboard.mWhiteKeyWidth;
		mScrollStepButton = (int) (mKeyboard.mWhiteKeyWidth / 6.0f) + 1;
		mAutoScrollStep = mScrollStepButton / 2;
		
		mScrollCursorStep = (float)mScrollBarWidth / (float)mKeyboard.mWidth;
		mScrollCursorWidth = mScrollBarWidth * mKeyboard.mDisplayWidth / mKeyboard.mWidth + 2;
		if (mTwoLevelView) {
			mScrollCursorWidth += mScrollBarWidth * mKeyboard.mTwoLevelScrollStep / mKeyboard.mWidth - 1;
		}
	}
	
	boolean mAutoScrollActive;
	boolean mAutoScrolling;
	int mAutoScrollDst;
	int mAutoScrollStep;
	int mAutoScrollStepNum;
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		// Any exception skips the rest of the handler, including invalidate, and the event is
		// still reported as consumed.
		try {
			

		int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Pointer index bits of the action, which are 0 for a plain ACTION_DOWN.
			int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			if (ev.getY()>=mScrollBarHeight) {
				// Keys are located in keyboard coordinates, so screen X is shifted by the scroll
				// offset.
				mKeyboard.playTouchedKey((int)ev.getX(pointerIndex) + getScrollX(), (int)ev.getY(pointerIndex));
				if (mHoldEnabled) {
					mPreX = ev.getX(pointerIndex);
					mPreIndex = pointerIndex;
				}
			}
			else {
				if (ev.getX() <= mScrollButtonWidth) {
					post(scrollLeft);
					return true;
				}
				else if (ev.getX() >= mWidth - mScrollButtonWidth) {
					post(scrollRight);
					return true;
				}
				else {
					// Centres the cursor under the finger: x=400, 60 px buttons and a 138 px
					// cursor give v=271, ratio 0.3985 and dest about 1594 on a 4000 px keyboard.
					float v=ev.getX() - mScrollButtonWidth - mScrollCursorWidth/2;
					float ratio=v / mScrollBarWidth;
					int dest=(int) (mKeyboard.getWidth() * ratio);
					// Negative targets clamp to the start; targets near the end snap so the last
					// ONE_DISPLAY_WHITE_KEY_NUM white keys (twice that in two-level view) fill the
					// screen.
					if (dest<0) scrollTo(0,0);
					else if (!mTwoLevelView && dest+mKeyboard.mTwoLevelScrollStep > mKeyboard.getWidth()) 
						scrollTo( (int) (mKeyboard.getWidth() - Keyboard.ONE_DISPLAY_WHITE_KEY_NUM * mKeyboard.mWhiteKeyWidth), 0);
					else if (mTwoLevelView&&dest+mKeyboard.mTwoLevelScrollStep*2 > mKeyboard.getWidth())
						scrollTo( (int) (mKeyboard.getWidth() - Keyboard.ONE_DISPLAY_WHITE_KEY_NUM * 2 * mKeyboard.mWhiteKeyWidth), 0);
					else
						scrollTo( (int) (mKeyboard.getWidth() * ratio), 0);

				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mKeyboard.mFixNoteValue)
				mKeyboard.releaseAllKey();
			else
				mKeyboard.stopAllKey();
			// On lift in the key area, aims to centre the lifted point on screen, unless the view
			// is two-level.
			if (mAutoScrollActive&&!mTwoLevelView&&ev.getY()>=mScrollBarHeight) {
				mAutoScrollDst = (int) (ev.getX() + getScrollX() - mWidth/2);
				if (Math.abs(mAutoScrollDst - getScrollX()) > mAutoScrollStepNum) {
					mAutoScrolling = true;
					if (ev.getRawX()>=mWidth/2)
						mAutoScrollStep = Math.abs(mAutoScrollStep);
					else
						mAutoScrollStep = -Math.abs(mAutoScrollStep);
				
					// Splits the distance into equal integer steps, e.g. 300 px over 15 posts
					// gives 20 px each; any remainder from the division is not scrolled.
					mAutoScrollStep = (mAutoScrollDst - getScrollX()) / mAutoScrollStepNum;
					// The worker thread only paces the posts 5 ms apart; each scrollAuto runs on
					// the UI thread, and the loop ends early once mAutoScrolling is false.
					new Thread(new Runnable() {
						@Override
						public void run() {
							for (int c = 0; mAutoScrolling && c < mAutoScrollStepNum; c++) {
								post(scrollAuto);
								try {
									Thread.sleep(5);
								}catch (Exception e) {}
							}
						}
					}).start();
				}
			}
			break;			
		case MotionEvent.ACTION_POINTER_DOWN:
			pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			// Each extra finger landing below the strip plays its own key; fingers in the strip
			// are ignored here.
			if (ev.getY(pointerIndex)>=mScrollBarHeight)
				mKeyboard.playTouchedKey((int)ev.getX(pointerIndex) + getScrollX(), (int)ev.getY(pointerIndex));
			break;
		case MotionEvent.ACTION_POINTER_UP:
			pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			if (mKeyboard.mFixNoteValue)
				mKeyboard.releaseKey((int)ev.getX(pointerIndex) + getScrollX(), (int)ev.getY(pointerIndex));
			else
				mKeyboard.stopKey((int)ev.getX(pointerIndex) + getScrollX(), (int)ev.getY(pointerIndex));
			// The tracked pointer becomes the other of indices 0 and 1, which assumes no more than
			// two pointers are down. Once the lifted pointer is gone, that one is index 0.
			mPreX = ev.getX((pointerIndex==0) ? 1 : 0);
			mPreIndex = 0;
			break;
        case MotionEvent.ACTION_MOVE:
        	// Drag-scrolling only with up to 2 pointers
        	if (mHoldEnabled&&ev.getPointerCount() <= 2) {
        		// Finger moving left gives a positive value, scrolling the content right.
        		int scroll = (int) (mPreX-ev.getX(mPreIndex));
        		
				if (scroll >= 1 || scroll <= -1) {
					// Moves over 80 px are treated as a jump, such as a pointer switch, and only
					// re-anchor mPreX.
					if (scroll <= 80 && scroll >= -80) {
						if (mTwoLevelView && getScrollX() + scroll + mKeyboard.mTwoLevelScrollStep*2 > mKeyboard.getWidth()) {
							scrollTo( (int) (mKeyboard.getWidth() - Keyboard.ONE_DISPLAY_WHITE_KEY_NUM * 2 * mKeyboard.mWhiteKeyWidth), 0);
						}
						else {
							// E.g. mPreX=100.0 and x=97.6 give scroll=2, and mPreX becomes 98.0,
							// so the 0.4 px left over counts toward the next move.
							scrollBy(scroll, 0);
							// keep the fractional remainder of the movement
							mPreX = ev.getX(mPreIndex) + (mPreX - ev.getX(mPreIndex) - scroll);
						}
					}
					else {
						mPreX = ev.getX(mPreIndex);
					}
				}
			}
        	
        	// The snapshot must come before releaseAllKey and pressKey below, which rewrite the
        	// pressed list.
        	if (mSoundWithMove) {
				for (int i=0;i<Keyboard.MAX_CHORD;i++)
					mPressedKeyListCopy[i] = mKeyboard.getPressedKeyList()[i];
			}
        	
			int i;
        	for (i = 0; i < ev.getPointerCount(); i++) {
				// Runs on every move event, so a finger held and wiggling on a button scrolls
				// repeatedly.
				if (ev.getY(i)<mScrollBarHeight)
					if (ev.getX(i) <= mScrollButtonWidth) {
						post(scrollLeft);
					}
					else if (ev.getX(i) >= mWidth - mScrollButtonWidth) {
						post(scrollRight);
					}
					else {
						float v = ev.getX(i) - mScrollButtonWidth - mScrollCursorWidth/2;
						float ratio = v / mScrollBarWidth;
						int dest = (int) (mKeyboard.getWidth() * ratio);
						if (dest < 0 ) scrollTo(0, 0);
						else if (!mTwoLevelView && dest+mKeyboard.mTwoLevelScrollStep > mKeyboard.getWidth()) 
							scrollTo((int)(mKeyboard.getWidth() - Keyboard.ONE_DISPLAY_WHITE_KEY_NUM * mKeyboard.mWhiteKeyWidth), 0);
						else if (mTwoLevelView&& dest + mKeyboard.mTwoLevelScrollStep*2 > mKeyboard.getWidth())
							scrollTo( (int) (mKeyboard.getWidth() - Keyboard.ONE_DISPLAY_WHITE_KEY_NUM * 2 * mKeyboard.mWhiteKeyWidth), 0);
						else
							scrollTo( (int) (mKeyboard.getWidth() * ratio), 0);
					}
            }
        	
			if (mSoundWithMove) {
				for (i = 0; i < ev.getPointerCount(); i++) {
					if (ev.getY(i)>=mScrollBarHeight)
						mKeyboard.playTouchedKeyWithMove((int)ev.getX(i) + getScrollX(), (int)ev.getY(i));
				}
				// All keys are released and those under current fingers pressed again, rebuilding
				// the pressed list for this event.
				mKeyboard.releaseAllKey();
				
				for (i = 0; i < ev.getPointerCount(); i++) {
					if (ev.getY(i)>mScrollBarHeight)
						mKeyboard.pressKey((int)ev.getX(i)+getScrollX(), (int)ev.getY(i));
				}
				
				// Negative slots are empty; any key held before but missing from the rebuilt list
				// is stopped, so a sliding finger ends the note it left.
				for (i = 0; i < Keyboard.MAX_CHORD; i++) {
					if (mPressedKeyListCopy[i] >= 0) {
						boolean need_stop = true;
						for (int j=0;j<Keyboard.MAX_CHORD;j++) {
							if (mPressedKeyListCopy[i] == mKeyboard.getPressedKeyList()[j])
							{
								need_stop = false;
								break;
							}
						}
						if (need_stop)
							mKeyboard.stopKey(mPressedKeyListCopy[i]);
					}
				}
			}
        	break;
		}
		invalidate();
		} catch(Exception e) {}
		
		return true;
	}

	

	public void savePreferences() {
		mKeyboard.savePreferences();
	}

	public void loadPreferences() {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Defaults apply when a key is absent; until this runs, all four flags are false.
		mSoundWithMove = pref.getBoolean(Main.PREF_KEY_SOUND_WITH_MOVE, true);
		mAutoScrollActive = pref.getBoolean(Main.PREF_KEY_AUTOSCROLL, false);
		mHoldEnabled = pref.getBoolean(Main.PREF_KEY_HOLD_MAIN_KEYBOARD, true);
		mTwoLevelView = pref.getBoolean(Main.PREF_KEY_TWO_LEVEL_VIEW, false);
	}
	
	boolean mTwoLevelView;
	final Runnable scrollLeft = new Runnable() {
		@Override
		public void run() {
			// Holding a button repeats this through posts from ACTION_DOWN and ACTION_MOVE.
			scrollBy(-mScrollStepButton, 0);
		}
	};
	
	final Runnable scrollRight = new Runnable() {
		@Override
		public void run() {
			// In two-level view, a step is taken only while it stays short of the keyboard width
			// minus two mTwoLevelScrollStep.
			if (mTwoLevelView) {
				if (getScrollX() + mScrollStepButton < 
						mKeyboard.getWidth() - mKeyboard.mTwoLevelScrollStep*2) {
					scrollBy(mScrollStepButton, 0);
				}
			}
			else {
				scrollBy(mScrollStepButton, 0);
			}
		}
	};
	
	final Runnable scrollAuto = new Runnable() {
		@Override
		public void run() {
			// Posted mAutoScrollStepNum times by the auto-scroll thread, with mAutoScrollStep
			// fixed when the finger lifted.
			scrollBy(mAutoScrollStep, 0);
		}
	};
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Undoes the scroll translation so the strip stays fixed on screen while the keyboard
		// beneath it scrolls.
		canvas.translate(getScrollX(), 0);
		
		canvas.drawLine(0,1,mWidth,1,mScrollBarPaint);
		canvas.drawLine(0,mScrollBarHeight-1, mWidth,mScrollBarHeight-1, mScrollBarPaint);
		
		canvas.drawBitmap(mBmpScrollLeft, 0, 0, null);
		
		canvas.drawBitmap(mBmpScrollRight, mWidth - mScrollButtonWidth, 0, null);
		canvas.translate(mScrollButtonWidth, 0);
		
		mKeyboard.drawFullKeyboard(canvas);
		// Drawn with the origin past the left button, so scrollX times mScrollCursorStep lands
		// where a tap would have aimed: 1594 × 0.17 ≈ 271.
		canvas.drawRect(0+getScrollX()*mScrollCursorStep, 2, getScrollX()*mScrollCursorStep+1+mScrollCursorWidth, mScrollBarHeight, mScrollCursorPaint);
		
		canvas.restore();
	}
}
