/*
 * Drives the main activity under Robolectric to check recording, saving songs as text and optional
 * MIDI files, practice playback and its settings, and deleting songs. Each test starts from a
 * fresh activity made in setUp. The App helpers tap keys, click buttons, pick list items, read
 * toasts and step frames. The small helpers here read button state and images, record a run of
 * white keys and fill in the save dialog. Song files are written and read directly in
 * XPianoFileProcessor.FOLDER, so results from the UI can be checked on disk.
 */
package com.pelveza.pianofull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording and saving, practice (player) mode, deleting a song. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SongsTest {
	/**
	 * Fresh activity for each test, set in setUp before the test body runs.
	 */
	Main main;

	@Before
	public void setUp() {
		main = App.start();
	}

	/**
	 * Whether the view with this id is enabled; used to check which buttons a mode locks.
	 */
	boolean enabled(int id) {
		return main.findViewById(id).isEnabled();
	}

	/**
	 * Drawable resource the ImageButton's current image was created from, so toggle states such as
	 * record_on or pause can be compared with R.drawable ids.
	 */
	int image(int id) {
		return shadowOf(((ImageButton) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Records the white keys w (screen positions) and opens the save dialog. */
	AlertDialog record(int... whites) {
		// The first click starts recording and each white key is tapped on the low part of the
		// keyboard. The second click stops recording, which opens the save dialog that App.dialog
		// returns.
		App.click(main, R.id.RecordButton);
		for (int w : whites)
			App.tap(main, App.whiteX(main, w), App.lowY(main));
		App.click(main, R.id.RecordButton);
		return App.dialog();
	}

	/**
	 * The form's first child must be the name field and its second the MIDI check box; if the
	 * dialog layout reorders them, these casts fail. OK then saves with those values.
	 */
	static void save(AlertDialog dialog, String name, boolean midi) {
		LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
		((EditText) form.getChildAt(0)).setText(name);
		((CheckBox) form.getChildAt(1)).setChecked(midi);
		App.press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void recordSaveAndLoadForPractice() throws Exception {
		// While recording, every control that would change the song or the mode is disabled and
		// Record shows its on image.
		App.click(main, R.id.RecordButton);
		assertEquals("Recording started", App.toast());
		for (int id : new int[] {R.id.PracticeToggle, R.id.FileOpenButton, R.id.StopButton, R.id.PlayPauseButton,
				R.id.SoundButton, R.id.PlayerSettingButton})
			assertFalse(enabled(id));
		assertEquals(R.drawable.record_on, image(R.id.RecordButton));
		// Back and the menu are refused while recording
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Back is consumed by the activity, yet the activity must stay open; only a toast explains
		// why.
		assertFalse(main.isFinishing());
		assertEquals("Stop the recording before leaving", App.toast());
		// onMenuOpened returning false keeps the options panel closed.
		assertFalse(main.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, new RoboMenu()));
		assertEquals("The menu is not available while recording", App.toast());

		// White screen positions 0 and 2 are saved as keys 0 and 4, so screen positions and stored
		// key numbers differ. The 20 ms sleep between the taps is what lets the later time check
		// require a gap of at least 20.
		App.tap(main, App.whiteX(main, 0), App.lowY(main));
		Thread.sleep(20);
		App.tap(main, App.whiteX(main, 2), App.lowY(main));
		// Stopping re-enables the practice toggle before the save dialog is answered.
		App.click(main, R.id.RecordButton);
		assertTrue(enabled(R.id.PracticeToggle));
		// With MIDI checked, saving as tune writes both tune.xpiano.txt and tune.mid.
		save(App.dialog(), "tune", true);

		List<String> lines = Files.readAllLines(new File(XPianoFileProcessor.FOLDER + "/tune.xpiano.txt").toPath());
		assertEquals(2, lines.size());
		// Each line holds a time, then a key, separated by a space. The first time must be at
		// least 500, and the second must come at least 20 after the first.
		String[] first = lines.get(0).split(" "), second = lines.get(1).split(" ");
		assertEquals("0", first[1]);
		assertEquals("4", second[1]);
		assertTrue(Integer.parseInt(first[0]) >= 500);
		assertTrue(Integer.parseInt(second[0]) >= Integer.parseInt(first[0]) + 20);

		// These offsets follow the standard MIDI layout: MThd, with the track count at byte 11,
		// then an MTrk chunk at byte 14, whose four-byte length ends at byte 21, with data from
		// byte 22. Checking only byte 21 against the data length holds while the track is under
		// 128 bytes.
		byte[] mid = Files.readAllBytes(new File(XPianoFileProcessor.FOLDER + "/tune.mid").toPath());
		assertEquals("MThd", new String(mid, 0, 4));
		assertEquals(1, mid[11]);	// one track
		assertEquals("MTrk", new String(mid, 14, 4));
		assertEquals(mid.length - 22, mid[21]);
		// The track must hold a program change to instrument 0 at delta 0. Then come note-ons (90)
		// for notes 0x24 and 0x28 at velocity 0x64 and their note-offs (80) in the same order. It
		// closes with a two-byte delta 8f 00 and the end-of-track event ff 2f 00. Keys 0 and 4
		// thus become MIDI notes 36 and 40.
		String track = App.hex(mid, 22, mid.length);
		assertTrue(track, track.startsWith("00c000"));
		assertTrue(track, track.matches("00c000(.*?)902464(.*?)902864(.*?)802464(.*?)802864.*"));
		assertTrue(track, track.endsWith("8f00ff2f00"));

		// After saving, the keyboard holds the new two-event song, loaded for practice.
		Keyboard kb = App.keyboard(main);
		assertEquals("tune", kb.mXPianoFileProcessor.getFileName());
		assertEquals(2, kb.mPracticeModePanel.mEventNum);
		assertEquals("Saved tune", App.toast());
	}

	@Test
	public void recordingNeedsMountedStorage() {
		// With storage reported as removed, recording refuses to start and the mode buttons stay
		// usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		App.click(main, R.id.RecordButton);
		assertEquals("Cannot access the external storage", App.toast());
		assertFalse(App.keyboard(main).isRecording());
		assertTrue(enabled(R.id.PracticeToggle));
	}

	@Test
	public void saveDialogCleansTheName() throws Exception {
		// The name " a:b? " is saved as "a b ", and with MIDI unchecked no .mid file is written.
		save(record(0), " a:b? ", false);
		assertTrue(new File(XPianoFileProcessor.FOLDER + "/a b .xpiano.txt").isFile());
		assertFalse(new File(XPianoFileProcessor.FOLDER + "/a b .mid").exists());
	}

	/**
	 * FileWriter replaces any existing file, and try-with-resources closes it even if the write
	 * throws.
	 */
	static void write(String path, String text) throws Exception {
		try (FileWriter w = new FileWriter(path)) {
			w.write(text);
		}
	}

	@Test
	public void practiceModePlaysASong() throws Exception {
		// A three-note song at times 0, 300 and 600 with keys 0, 4 and 7, plus a plain .txt file
		// that the file list must not show.
		write(XPianoFileProcessor.FOLDER + "/short.xpiano.txt", "0 0\n300 4\n600 7\n");
		write(XPianoFileProcessor.FOLDER + "/notes.txt", "not a song");
		// Practice mode enables every player button and disables Record.
		App.click(main, R.id.PracticeToggle);
		for (int id : new int[] {R.id.FileOpenButton, R.id.StopButton, R.id.PlayPauseButton, R.id.SoundButton,
				R.id.PlayerSettingButton})
			assertTrue(enabled(id));
		assertFalse(enabled(R.id.RecordButton));
		assertEquals(R.drawable.practice_on, image(R.id.PracticeToggle));

		// The open dialog lists the parent entry, then folders with a trailing slash, then songs
		// without their extension; notes.txt is left out.
		App.click(main, R.id.FileOpenButton);
		assertEquals(Arrays.asList("../", "Samples/", "short"), App.items());
		App.pick("Samples/");
		assertEquals(Arrays.asList("../", "Frere Jacques", "Ode to Joy", "Twinkle Twinkle Little Star"), App.items());
		// The bundled Ode to Joy has 15 events and ends at time 7500.
		App.pick("Ode to Joy");
		Keyboard kb = App.keyboard(main);
		Keyboard.PracticeModePanel panel = kb.mPracticeModePanel;
		assertEquals("Ode to Joy", kb.mXPianoFileProcessor.getFileName());
		assertEquals(15, panel.mEventNum);
		assertEquals(7500, kb.mXPianoFileProcessor.getLastEventTime());

		// Going up with ../ and picking short replaces the loaded song with its three events.
		App.click(main, R.id.FileOpenButton);
		App.pick("../");
		App.pick("short");
		assertEquals(3, panel.mEventNum);
		App.click(main, R.id.PlayPauseButton);
		assertEquals(R.drawable.pause, image(R.id.PlayPauseButton));
		// Plays until key 4, at time 300, has sounded; by then key 0, at time 0, has sounded too,
		// but key 7, at 600, has not.
		App.playUntil(main, () -> App.sounds(main).wasResourcePlayed(App.TONE0 + 4));
		assertTrue(App.sounds(main).wasResourcePlayed(App.TONE0));
		assertFalse(App.sounds(main).wasResourcePlayed(App.TONE0 + 7));

		// pause holds the time, play goes on from there
		App.click(main, R.id.PlayPauseButton);
		assertEquals(R.drawable.play, image(R.id.PlayPauseButton));
		// While paused, a frame after 50 ms must leave the current time unchanged.
		int paused = panel.mCurrentTime;
		Thread.sleep(50);
		App.frame(main);
		assertEquals(paused, panel.mCurrentTime);
		// a seek back while paused: play goes on from there and plays the passed notes again
		panel.currentTimeControll(0);
		App.sounds(main).clearPlayed();
		App.click(main, R.id.PlayPauseButton);
		App.playUntil(main, () -> App.sounds(main).wasResourcePlayed(App.TONE0 + 7));
		assertTrue(App.sounds(main).wasResourcePlayed(App.TONE0 + 4));
		// the end of the song goes back to the start
		App.playUntil(main, () -> !panel.isUpdating() && panel.mCurrentTime == -2500);

		// back to start while playing, then play without sound
		App.sounds(main).clearPlayed();
		// Sound off swaps the icon. Playback still marks mSoundDone for each note, but no tone
		// resource is played.
		App.click(main, R.id.SoundButton);
		assertEquals(R.drawable.ic_lock_silent_mode, image(R.id.SoundButton));
		App.click(main, R.id.PlayPauseButton);
		App.playUntil(main, () -> panel.mSoundDone[1]);
		// Stop returns the time to -2500, the same point the end of the song goes back to, and
		// clears mSoundDone.
		App.click(main, R.id.StopButton);
		App.playUntil(main, () -> !panel.isUpdating() && panel.mCurrentTime == -2500 && !panel.mSoundDone[0]);
		assertFalse(App.sounds(main).wasResourcePlayed(App.TONE0));

		// Leaving practice mode stops the panel and re-enables Record.
		App.click(main, R.id.PracticeToggle);
		assertFalse(kb.mPracticeMode);
		assertTrue(panel.mStop);
		assertTrue(enabled(R.id.RecordButton));
	}

	@Test
	public void playerSettingsSetSpeedAndWait() throws Exception {
		// The seek bar maps progress p to speed 0.5 + p/100, so 50 gives x1.00 and 0 gives x0.50.
		// At speed 0.5 the times 0, 300 and 600 become 0, 600 and 1200.
		write(XPianoFileProcessor.FOLDER + "/short.xpiano.txt", "0 0\n300 4\n600 7\n");
		App.click(main, R.id.PracticeToggle);
		App.click(main, R.id.FileOpenButton);
		App.pick("short");
		App.click(main, R.id.PlayerSettingButton);
		AlertDialog settings = App.dialog();
		android.widget.SeekBar bar = settings.findViewById(R.id.PlaySpeedSeekBar);
		assertEquals(50, bar.getProgress());
		bar.setProgress(0);
		assertEquals("Speed x 0.50", ((android.widget.TextView) settings.findViewById(R.id.PlaySpeedText)).getText().toString());
		((CheckBox) settings.findViewById(R.id.PlayWaitCheck)).setChecked(true);
		// OK applies both settings to the panel: the new speed and wait mode on.
		App.press(settings, DialogInterface.BUTTON_POSITIVE);
		Keyboard.PracticeModePanel panel = App.keyboard(main).mPracticeModePanel;
		assertEquals(0.5f, panel.mSpeed, 0f);
		assertEquals(Arrays.asList(0, 600, 1200), Arrays.asList(panel.mTimes[0], panel.mTimes[1], panel.mTimes[2]));

		// wait: playback halts at each note until that key is touched
		App.click(main, R.id.PlayPauseButton);
		// With wait on, playback stops before key 0 sounds and updating halts. Tapping white key 0
		// resumes it until the next wait, at key 4.
		App.playUntil(main, () -> panel.mWaiting);
		assertFalse(panel.isUpdating());
		assertEquals(0, panel.mNextKey);
		assertTrue(App.sounds(main).getResourcePlaybacks(App.TONE0).isEmpty());
		App.tap(main, App.whiteX(main, 0), App.lowY(main));
		assertTrue(panel.isUpdating());
		App.playUntil(main, () -> panel.mWaiting);
		assertEquals(4, panel.mNextKey);
	}

	@Test
	public void playerSettingsStartAtTheSavedSpeed() {
		// A stored speed of 1.25 puts the bar at 75 by the same mapping. The default button resets
		// the speed to 1.0, which OK then applies.
		android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putFloat(Keyboard.PracticeModePanel.PREF_KEY_PRACTICE_PLAYSPEED, 1.25f).commit();
		App.click(main, R.id.PracticeToggle);
		App.click(main, R.id.PlayerSettingButton);
		AlertDialog settings = App.dialog();
		android.widget.SeekBar bar = settings.findViewById(R.id.PlaySpeedSeekBar);
		assertEquals(75, bar.getProgress());
		assertEquals("Speed x 1.25", ((android.widget.TextView) settings.findViewById(R.id.PlaySpeedText)).getText().toString());
		settings.findViewById(R.id.PlaySpeedDefaultButton).performClick();
		App.press(settings, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1f, App.keyboard(main).mPracticeModePanel.mSpeed, 0f);
	}

	@Test
	public void deleteASongAndItsMidi() throws Exception {
		// The song has a MIDI file of the same name, and deleting the song after confirmation
		// removes both files.
		write(XPianoFileProcessor.FOLDER + "/old.xpiano.txt", "0 0\n");
		write(XPianoFileProcessor.FOLDER + "/old.mid", "MThd");
		// App.idle lets the delete list appear before a song is picked.
		shadowOf(main).clickMenuItem(R.id.MenuDelete);
		App.idle();
		App.pick("old");
		AlertDialog confirm = App.dialog();
		assertEquals("Delete old?", shadowOf(confirm).getMessage().toString());
		App.press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(XPianoFileProcessor.FOLDER + "/old.xpiano.txt").exists());
		assertFalse(new File(XPianoFileProcessor.FOLDER + "/old.mid").exists());
		assertEquals("Deleted old", App.toast());

		// a file that has gone before OK
		write(XPianoFileProcessor.FOLDER + "/gone.xpiano.txt", "0 0\n");
		shadowOf(main).clickMenuItem(R.id.MenuDelete);
		App.idle();
		App.pick("gone");
		// The file is removed after the confirm dialog opens, so OK finds nothing to delete and
		// shows the storage error toast.
		new File(XPianoFileProcessor.FOLDER + "/gone.xpiano.txt").delete();
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Cannot access the external storage", App.toast());
	}
}
