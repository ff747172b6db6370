/*
 * Offers a dialog preference for how many white keys fit across the screen, limited by MIN and MAX
 * and stored as an int in the default shared preferences. The dialog shows the count with plus and
 * minus buttons, and below them a KeyWidthSampleView that redraws a keyboard sketch whenever the
 * count changes. onDialogClosed saves the count only when the dialog is confirmed.
 */
package com.pelveza.pianofull;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WhiteKeyNumPreference extends DialogPreference {

	/**
	 * Limits are enforced only by disabling buttons; a stored value outside them is shown as it is
	 * but can only be moved back toward the range.
	 */
	private static int MAX = 25;
	private static int MIN = 5;

	private Context mContext;
	private TextView mTextView;
	private Button mPlusButton;
	private Button mMinusButton;
	private int mWhiteKeyNum;
	private KeyWidthSampleView mSampleView;
	public static double ONE_TRANSPOSE_RATIO = 1.05946309;
	/**
	 * Static, shared by all instances and reassigned by each constructor.
	 */
	private static String KEY;
	private static SharedPreferences mPref;

	public WhiteKeyNumPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WhiteKeyNumPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		KEY = mContext.getResources().getString(R.string.set_key_white_key_num);
		mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		mWhiteKeyNum = mPref.getInt(KEY, 12);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = (LinearLayout) View.inflate(mContext,
				R.layout.white_key_num, null);
		mTextView = (TextView) layout.findViewById(R.id.WhiteKeyNumText);

		// Re-read on each opening so a previously cancelled dialog does not leave its unsaved
		// count showing.
		mWhiteKeyNum = mPref.getInt(KEY, 12);
		mTextView.setText(mWhiteKeyNum + "");

		mPlusButton = (Button) layout.findViewById(R.id.WhiteKeyNumPlus);
		mPlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWhiteKeyNum++;
				mTextView.setText(mWhiteKeyNum + "");
				// mSampleView is assigned further down in this method, before the dialog can
				// deliver a click, so it is set by the time this runs.
				mSampleView.setWhiteKeyNum(mWhiteKeyNum);
				if(mWhiteKeyNum >= MAX) {
					mPlusButton.setEnabled(false);
				}
				mMinusButton.setEnabled(true);
			}
		});
		mMinusButton = (Button) layout.findViewById(R.id.WhiteKeyNumMinus);
		mMinusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWhiteKeyNum--;
				mTextView.setText(mWhiteKeyNum + "");
				mSampleView.setWhiteKeyNum(mWhiteKeyNum);
				if(mWhiteKeyNum <= MIN) {
					mMinusButton.setEnabled(false);
				}
				mPlusButton.setEnabled(true);
			}
		});
		if(mWhiteKeyNum <= MIN) {
			mMinusButton.setEnabled(false);
		} else if(mWhiteKeyNum >= MAX) {
			mPlusButton.setEnabled(false);
		}
		// Added after the inflated children, so the sample appears below the controls.
		mSampleView = new KeyWidthSampleView(mContext);
		mSampleView.setWhiteKeyNum(mWhiteKeyNum);
		layout.addView(mSampleView);
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			setValue(mWhiteKeyNum);
		}
		super.onDialogClosed(positiveResult);
	}

	private void setValue(float value) {
		SharedPreferences.Editor ed = mPref.edit();
		ed.putInt(KEY, mWhiteKeyNum);
		ed.commit();
	}
	
	class KeyWidthSampleView extends View {
		private int mHeight;
		private int mWindowWidth;
		private Paint mLinePaint;
		private Paint mRectPaint;
		/**
		 * Starts at 0, which makes onDraw draw nothing until setWhiteKeyNum is called.
		 */
		private int mWhiteKeyNum;

		public KeyWidthSampleView(Context context) {
			super(context);
			init(context);
		}

		private void init(Context context) {
			setBackgroundColor(Color.WHITE);
			Display display = ((WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// Key widths are based on the full display width, not on this view's own width.
			mWindowWidth = metrics.widthPixels;

			mLinePaint = new Paint();
			mLinePaint.setARGB(255, 0, 0, 0);
			mLinePaint.setStyle(Paint.Style.STROKE);
			mLinePaint.setStrokeWidth(1f);

			mRectPaint = new Paint();
			mRectPaint.setARGB(255, 0, 0, 0);
			mRectPaint.setStyle(Paint.Style.FILL);
		}
		
		public void setWhiteKeyNum(int n) {
			mWhiteKeyNum = n;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if(mWhiteKeyNum == 0) {
				return;
			}

			// Integer division happens before the conversion to float: a 1080-pixel width with 12
			// keys gives 90, while 1000 with 12 gives 83, leaving the remainder blank on the
			// right.
			final float white_key_width = mWindowWidth / mWhiteKeyNum;
			// Black keys take 1/1.8 of the view height and 1/1.8 of a white key's width, centred
			// on the boundary line.
			final float black_key_height = mHeight / 1.8f;
			final float black_key_width_half = white_key_width / 1.8f / 2.0f;
			for (int i = 0; i < mWhiteKeyNum; i++) {
				canvas.drawLine(white_key_width * i, 0, i * white_key_width,
						mHeight, mLinePaint);
				// Black keys sit on the boundaries before D, E, G, A and B
				int m = i % 7;
				if (m == 1 || m == 2 || m == 4 || m == 5 || m == 6) {
					canvas.drawRect(i * white_key_width - black_key_width_half,
							0, i * white_key_width + black_key_width_half,
							black_key_height, mRectPaint);
				}
			}
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// onDraw depends on this height; until the first layout it is 0, so the keys are drawn
			// with zero height.
			mHeight = h;
		}
	}
}
