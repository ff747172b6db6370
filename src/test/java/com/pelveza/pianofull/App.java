package com.pelveza.pianofull;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts Main as the launcher does and drives its own views. */
final class App {
	static final String DATA = "/data/data/com.pelveza.pianofull/";
	/** Raw id of preset tone 0, key 0, as Keyboard computes it. */
	static final int TONE0 = 2131034112;

	/** A fresh device: an empty data folder, and mounted external storage with no songs on it. */
	static void device() {
		// one storage folder for every test, as XPianoFileProcessor.FOLDER is fixed once
		ShadowEnvironment.setExternalStorageDirectory(new File("target/sdcard").getAbsoluteFile().toPath());
		clear(new File(DATA));
		new File(DATA).mkdirs();
		clear(new File(XPianoFileProcessor.FOLDER));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static void clear(File dir) {
		File[] old = dir.listFiles();
		if (old != null)
			for (File f : old) {
				clear(f);
				f.delete();
			}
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

	/** One frame of the display: draws the window, which also moves the practice panel on. */
	static void frame(Main main) {
		View root = main.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Shows frames until the condition holds, for at most five seconds. */
	static void playUntil(Main main, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			frame(main);
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Opens the selector with the tone button and clicks group g, child c as a user does. */
	static void pickTone(Main main, int g, int c) {
		click(main, R.id.ToneButton);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.ToneSelectViewFull);
		assertEquals(View.VISIBLE, list.getVisibility());
		list.expandGroup(g);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
		list.layout(0, 0, 800, 2000);
		idle();
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
		waitTone(main);
		assertEquals(View.INVISIBLE, list.getVisibility());
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** Clicks the list item with this text in the latest dialog. */
	static void pick(String item) {
		CharSequence[] items = shadowOf(dialog()).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(item)) {
				shadowOf(dialog()).clickOnItem(i);
				idle();
				return;
			}
		throw new AssertionError(item + " not listed");
	}

	static List<String> items() {
		List<String> l = new ArrayList<>();
		for (CharSequence c : shadowOf(dialog()).getItems())
			l.add(c.toString());
		return l;
	}

	/** Bytes from..to as lower-case hex. */
	static String hex(byte[] b, int from, int to) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < to; i++)
			s.append(String.format("%02x", b[i]));
		return s.toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
