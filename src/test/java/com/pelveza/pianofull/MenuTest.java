package com.pelveza.pianofull;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help, about, other apps, pause and resume, the licence-error screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MenuTest {

	Intent menuIntent(Main main, int item) {
		shadowOf(main).clickMenuItem(item);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent;
	}

	@Test
	public void helpAboutAndOtherApps() {
		Main main = App.start();
		assertEquals("http://help.pianoapp.example/xPiano/help.html#_home", menuIntent(main, R.id.MenuHelp).getDataString());
		assertEquals("market://search?q=pub:sample-publisher", menuIntent(main, R.id.MenuOtherApps).getDataString());
		shadowOf(main).clickMenuItem(R.id.MenuAbout);
		AlertDialog about = App.dialog();
		assertTrue(about.isShowing());
		assertEquals("About", shadowOf(about).getTitle().toString());
		TextView text = (TextView) ((ScrollView) shadowOf(about).getView()).getChildAt(0);
		assertEquals(main.getString(R.string.about_dialog_text), text.getText().toString());
	}

	@Test
	@Config(qualifiers = "ja-w800dp-h480dp-land-mdpi")
	public void helpIsJapaneseUnderAJapaneseLocale() {
		Main main = App.start();
		assertEquals("http://help.pianoapp.example/xPiano/help-ja.html#_home", menuIntent(main, R.id.MenuHelp).getDataString());
	}

	@Test
	public void pauseSavesAndANewMainResumesThere() {
		App.device();
		ActivityController<Main> first = App.launch();
		Main main = first.get();
		// a tone without built-in sounds, a scroll position and practice settings
		App.pickTone(main, 0, 5);
		App.container(main).scrollTo(300, 0);
		App.click(main, R.id.PracticeToggle);
		App.click(main, R.id.SoundButton);
		first.pause();
		assertFalse(main.mPracticeOn);
		assertFalse(main.findViewById(R.id.PlayPauseButton).isEnabled());
		assertTrue(main.findViewById(R.id.RecordButton).isEnabled());
		first.stop().destroy();

		// views animate as a device draws them, after layout
		ShadowView.setUseRealViewAnimations(true);
		Main again = App.launch().get();
		App.frame(again);
		App.idle();
		assertEquals(300, App.container(again).getScrollX());
		assertEquals(5, App.keyboard(again).getTone());
		assertEquals("Electric Piano 2", ((Button) again.findViewById(R.id.ToneButton)).getText().toString());
		assertEquals(R.drawable.ic_lock_silent_mode,
				shadowOf(((ImageButton) again.findViewById(R.id.SoundButton)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void backClosesTheToneSelector() {
		Main main = App.start();
		App.click(main, R.id.ToneButton);
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.ToneSelectViewFull).getVisibility());
		assertFalse(main.isFinishing());
	}

	@Test
	public void licenceErrorScreen() {
		LVLErrorActivity error = Robolectric.buildActivity(LVLErrorActivity.class).setup().get();
		View content = ((android.view.ViewGroup) error.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) content).getText().toString().startsWith("The licence of this app could not be confirmed."));
	}
}
