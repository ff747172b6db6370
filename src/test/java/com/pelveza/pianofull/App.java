package com.pelveza.pianofull;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** Starts Main as the launcher does and drives its own views. */
final class App {
	static final String DATA = "/data/data/com.pelveza.pianofull/";
	/** Raw id of preset tone 0, key 0, as Keyboard computes it. */
	static final int TONE0 = 2131034112;

	/** A fresh device: an empty data folder and mounted external storage. */
	static void device() {
		File data = new File(DATA);
		File[] old = data.listFiles();
		if (old != null)
			for (File f : old)
				f.delete();
		data.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static ActivityController<Main> launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.pelveza.pianofull");
		ActivityController<Main> c = Robolectric.buildActivity(Main.class, intent).setup();
		waitTone(c.get());
		return c;
	}

	static Main start() {
		device();
		return launch().get();
	}

	static KeyboardContainer container(Main main) {
		return (KeyboardContainer) main.findViewById(R.id.keyboard);
	}

	static Keyboard keyboard(Main main) {
		return container(main).mKeyboard;
	}

	static void waitTone(Main main) {
		try {
			while (keyboard(main).isToneLoading())
				Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ShadowSoundPool sounds(Main main) {
		return shadowOf(keyboard(main).mSoundPool);
	}

	/** Screen x (in the container) of the middle of white key w counted from the scroll position. */
	static float whiteX(Main main, int w) {
		return (w + 0.5f) * keyboard(main).mWhiteKeyWidth;
	}

	/** A y in the lower, white-only part of the keys. */
	static float lowY(Main main) {
		return container(main).getHeight() * 0.9f;
	}

	/** A y in the black-key band, below the scroll strip. */
	static float highY(Main main) {
		return container(main).mScrollBarHeight + 10;
	}

	static void touch(Main main, int action, float x, float y) {
		MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		container(main).dispatchTouchEvent(ev);
		ev.recycle();
		idle();
	}

	/** A tap: down and up at one point. */
	static void tap(Main main, float x, float y) {
		touch(main, MotionEvent.ACTION_DOWN, x, y);
		touch(main, MotionEvent.ACTION_UP, x, y);
	}

	static void click(Main main, int id) {
		View v = main.findViewById(id);
		v.performClick();
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}
}
