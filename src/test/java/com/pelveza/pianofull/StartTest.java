/*
 * Starts the app as from the launcher and checks the first screen: the top menu is shown, the
 * keyboard is wider than its container, the tone button names the first instrument and no tone has
 * played yet. It also checks that each sample named in sample_file_names was copied into the
 * Samples folder, and that the second sample holds Ode to Joy's opening notes.
 */
package com.pelveza.pianofull;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {

	@Test
	public void launcherStartShowsKeyboardToneAndCopiesSamples() throws Exception {
		Main main = App.start();

		assertEquals(View.VISIBLE, main.findViewById(R.id.TopMenu).getVisibility());
		assertTrue(App.keyboard(main).getWidth() > App.container(main).getWidth());
		assertEquals("Acoustic Grand Piano", ((Button) main.findViewById(R.id.ToneButton)).getText().toString());
		assertTrue(App.sounds(main).getResourcePlaybacks(App.TONE0).isEmpty());

		String[] names = main.getResources().getStringArray(R.array.sample_file_names);
		assertEquals(3, names.length);
		File ode = new File(XPianoFileProcessor.FOLDER + "/Samples/" + names[1] + ".xpiano.txt");
		assertTrue(new String(Files.readAllBytes(ode.toPath())).startsWith("500 28\n1000 28\n1500 29\n"));
		for (String name : names)
			assertTrue(name, new File(XPianoFileProcessor.FOLDER + "/Samples/" + name + ".xpiano.txt").isFile());
	}
}
