package com.pelveza.pianofull;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Playing keys, scrolling and choosing a tone on Main's own screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PlayTest {
	Main main;

	@Before
	public void setUp() {
		main = App.start();
	}

	/** The keys of the given block of 62 raw ids that have been played. */
	List<Integer> playedKeys(int base) {
		List<Integer> keys = new ArrayList<>();
		for (int k = 0; k < Keyboard.SOUND_NUM; k++)
			if (App.sounds(main).wasResourcePlayed(base + k))
				keys.add(k);
		return keys;
	}

	static MotionEvent twoPointers(int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
		}
		coords[0].x = x0; coords[0].y = y0;
		coords[1].x = x1; coords[1].y = y1;
		return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesPlayHighlightAndReleaseKeys() {
		Keyboard kb = App.keyboard(main);
		float c = App.whiteX(main, 0), cSharp = kb.mWhiteKeyWidth;
		App.touch(main, MotionEvent.ACTION_DOWN, c, App.lowY(main));
		assertEquals(Arrays.asList(0), playedKeys(App.TONE0));
		assertEquals(0, kb.getPressedKeyList()[0]);

		// a second finger on the C# while the C is held
		MotionEvent second = twoPointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				c, App.lowY(main), cSharp, App.highY(main));
		App.container(main).dispatchTouchEvent(second);
		assertEquals(Arrays.asList(0, 1), playedKeys(App.TONE0));
		assertEquals(Arrays.asList(0, 1, -1, -1, -1), toList(kb.getPressedKeyList()));
		App.container(main).dispatchTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				c, App.lowY(main), cSharp, App.highY(main)));
		assertEquals(Arrays.asList(0, -1, -1, -1, -1), toList(kb.getPressedKeyList()));

		// sliding (further than a hold-scroll step) onto the E plays it, with sound with move on
		App.touch(main, MotionEvent.ACTION_MOVE, App.whiteX(main, 2), App.lowY(main));
		assertEquals(Arrays.asList(0, 1, 4), playedKeys(App.TONE0));
		assertEquals(4, kb.getPressedKeyList()[0]);
		App.touch(main, MotionEvent.ACTION_UP, App.whiteX(main, 2), App.lowY(main));
		assertEquals(Arrays.asList(-1, -1, -1, -1, -1), toList(kb.getPressedKeyList()));

		// the scroll strip plays nothing
		App.sounds(main).clearPlayed();
		App.tap(main, 400, 10);
		assertEquals(Arrays.asList(), playedKeys(App.TONE0));
	}

	static List<Integer> toList(int[] a) {
		List<Integer> l = new ArrayList<>();
		for (int v : a)
			l.add(v);
		return l;
	}

	@Test
	public void stripButtonsAndMiniKeyboardScroll() {
		KeyboardContainer kc = App.container(main);
		int step = kc.mScrollStepButton;
		App.tap(main, kc.getWidth() - 5, 10);
		assertEquals(step, kc.getScrollX());
		App.tap(main, 5, 10);
		assertEquals(0, kc.getScrollX());

		// a tap on the mini keyboard jumps there: the cursor centres on the tap
		float x = kc.mScrollButtonWidth + kc.mScrollBarWidth / 3f;
		App.tap(main, x, 10);
		float ratio = (x - kc.mScrollButtonWidth - kc.mScrollCursorWidth / 2) / kc.mScrollBarWidth;
		assertEquals((int) (App.keyboard(main).getWidth() * ratio), kc.getScrollX());

		// the same screen x now plays a higher key than the first C
		App.tap(main, App.whiteX(main, 0), App.lowY(main));
		List<Integer> played = playedKeys(App.TONE0);
		assertEquals(1, played.size());
		assertTrue(played.get(0) > 0);
	}

	@Test
	public void holdDragGoesOnWithTheSecondFingerAfterTheFirstLifts() {
		KeyboardContainer kc = App.container(main);
		float y = App.lowY(main), x0 = App.whiteX(main, 1), x1 = App.whiteX(main, 4);
		App.touch(main, MotionEvent.ACTION_DOWN, x0, y);
		kc.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0, y, x1, y));
		kc.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_UP, x0, y, x1, y));
		// the second finger is now the only pointer, at index 0, and drags the keyboard
		App.touch(main, MotionEvent.ACTION_MOVE, x1 - 40, y);
		assertEquals(40, kc.getScrollX());
	}

	@Test
	public void presetToneLoadsItsBlockAndRenamesTheButton() {
		App.pickTone(main, 0, 1);
		assertEquals("Bright Acoustic Piano", ((Button) main.findViewById(R.id.ToneButton)).getText().toString());
		assertEquals(1, App.keyboard(main).getTone());
		App.tap(main, App.whiteX(main, 0), App.lowY(main));
		assertEquals(Arrays.asList(0), playedKeys(App.TONE0 + 62));
		assertEquals(Arrays.asList(), playedKeys(App.TONE0));
	}

	@Test
	public void toneWithoutSamplesWritesAndPlaysMidiFiles() throws Exception {
		App.pickTone(main, 0, 5);
		assertEquals("Electric Piano 2", ((Button) main.findViewById(R.id.ToneButton)).getText().toString());
		for (int n = 36; n <= 97; n++) {
			byte[] mid = java.nio.file.Files.readAllBytes(new java.io.File(App.DATA + n + ".mid").toPath());
			assertEquals(5, mid[24]);
			assertEquals(n, mid[27]);
		}
		App.tap(main, App.whiteX(main, 1), App.lowY(main));
		assertTrue(App.sounds(main).wasPathPlayed(App.DATA + "38.mid"));
		assertEquals(Arrays.asList(), playedKeys(App.TONE0));
	}

	@Test
	public void toneButtonDoesNothingWhileLoading() throws Exception {
		java.lang.reflect.Field loading = Keyboard.class.getDeclaredField("mToneLoading");
		loading.setAccessible(true);
		loading.set(App.keyboard(main), true);
		App.click(main, R.id.ToneButton);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.ToneSelectViewFull).getVisibility());
		loading.set(App.keyboard(main), false);
		App.click(main, R.id.ToneButton);
		assertEquals(View.VISIBLE, main.findViewById(R.id.ToneSelectViewFull).getVisibility());
	}
}
