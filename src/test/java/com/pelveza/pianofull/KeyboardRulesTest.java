package com.pelveza.pianofull;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules playing rests on: where a point lands, the clamp past key 61, volume by key. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class KeyboardRulesTest {
	Main main;
	Keyboard kb;

	@Before
	public void setUp() {
		main = App.start();
		kb = App.keyboard(main);
		// 800 px over 12 white keys: 66 px keys, C# from 66 - 24.75 - 8.25 = 33 to 66 + 16.5 + 8.25
		assertEquals(66f, kb.mWhiteKeyWidth, 0f);
		assertEquals(40f, kb.mScrollBarHeight, 0f);
	}

	@Test
	public void blackAndWhiteBorders() {
		int band = 100, low = (int) App.lowY(main);
		assertEquals(0, kb.getTouchedKey(32, band));
		assertEquals(1, kb.getTouchedKey(33, band));
		assertEquals(1, kb.getTouchedKey(90, band));
		assertEquals(2, kb.getTouchedKey(91, band));
		// no black key between E and F
		assertEquals(4, kb.getTouchedKey(197, band));
		assertEquals(5, kb.getTouchedKey(198, band));
		// below the black-key band only white keys answer
		assertEquals(0, kb.getTouchedKey(33, low));
		assertEquals(24, kb.getTouchedKey(14 * 66 + 33, low));
	}

	@Test
	public void twoLevelViewShiftsTheUpperRow() {
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putBoolean(main.getString(R.string.set_key_two_level_view), true).commit();
		kb.loadPreferences();
		assertEquals(792, kb.mTwoLevelScrollStep);
		// rows of (412 - 40) / 2 = 186 px, each with a 103 px black-key band on top
		assertEquals(22, kb.getTouchedKey(33, 100));	// upper band: 825 is the A# border of octave 1
		assertEquals(21, kb.getTouchedKey(33, 200));	// upper white part: the A
		assertEquals(1, kb.getTouchedKey(33, 250));		// lower band: C#
		assertEquals(0, kb.getTouchedKey(33, 400));		// lower white part: C
	}

	@Test
	public void keysPastTheTopPlayTheLastSound() {
		assertEquals(64, kb.getTouchedKey(2376 + 70, (int) App.lowY(main)));
		kb.playTouchedKey(2376 + 70, (int) App.lowY(main));
		assertTrue(App.sounds(main).wasResourcePlayed(App.TONE0 + 61));
		assertEquals(61, kb.getPressedKeyList()[0]);
	}

	@Test
	public void volumeFallsWithTheKeyWhenAdjusted() {
		kb.playTouchedKey(18 * 66 + 33, (int) App.lowY(main));	// key 31 at full volume
		assertEquals(1f, App.sounds(main).getResourcePlaybacks(App.TONE0 + 31).get(0).leftVolume, 0f);
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putBoolean(main.getString(R.string.set_key_volume_adjustment), true).commit();
		kb.loadPreferences();
		kb.releaseAllKey();
		kb.playTouchedKey(18 * 66 + 33, (int) App.lowY(main));
		assertEquals(0.55f, App.sounds(main).getResourcePlaybacks(App.TONE0 + 31).get(1).leftVolume, 1e-6f);
	}
}
