package com.pelveza.pianofull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, with Robolectric as its Android host: resolves the launcher
 * activity from the manifest, runs it through create, start and resume on a landscape phone
 * screen, prints the top bar and saves the screen as target/start.png.
 * Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// What the device gives every app: its data folder and mounted external storage.
		new File("/data/data/com.pelveza.pianofull/").mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.pelveza.pianofull");
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		Main main = (Main) activity;
		while (findKeyboard(main).isToneLoading())
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup bar = (ViewGroup) ((ViewGroup) main.findViewById(R.id.TopMenu)).getChildAt(0);
		System.out.println("Started " + launcher.getName());
		for (int i = 0; i < bar.getChildCount(); i++) {
			View v = bar.getChildAt(i);
			String name = main.getResources().getResourceEntryName(v.getId());
			String text = v instanceof Button ? " \"" + ((Button) v).getText() + "\"" : "";
			System.out.println("  top bar: " + name + text + (v.isEnabled() ? "" : " (disabled)"));
		}
		System.out.println("  keyboard: " + findKeyboard(main).getWidth() + " x "
				+ findKeyboard(main).getHeight() + " px, samples in "
				+ XPianoFileProcessor.FOLDER + "/" + main.getString(R.string.samples));

		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screen saved to " + png.getAbsolutePath());
	}

	private static Keyboard findKeyboard(Main main) {
		return ((KeyboardContainer) main.findViewById(R.id.keyboard)).mKeyboard;
	}
}
