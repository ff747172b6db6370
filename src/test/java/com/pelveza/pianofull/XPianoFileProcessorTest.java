/*
 * Tests XPianoFileProcessor without the activity. It covers recording through createNew, addKey
 * and stopCreating, and saving and loading the text files. It also checks the 500-event limit on
 * both recording and loading, extension stripping and bundled samples. setUp calls App.device and
 * creates the song folder, and song writes test files into that folder.
 */
package com.pelveza.pianofull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Song files: "time key" lines. */
@RunWith(RobolectricTestRunner.class)
public class XPianoFileProcessorTest {
	File dir;
	/**
	 * JUnit builds a new test object for each test, so every test gets its own processor.
	 */
	XPianoFileProcessor p = new XPianoFileProcessor();

	@Before
	public void setUp() {
		App.device();
		dir = new File(XPianoFileProcessor.FOLDER);
		dir.mkdirs();
	}

	File song(String name, String text) throws Exception {
		File f = new File(dir, name + XPianoFileProcessor.EXTENSION);
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}

	@Test
	public void saveWritesOneLinePerEventAndLoadReadsItBack() throws Exception {
		p.createNew();
		p.addKey(3);
		p.addKey(61);
		p.stopCreating();
		// After stopCreating, addKey returns false and adds nothing, so the saved file still has
		// two lines.
		assertFalse(p.addKey(5));
		assertTrue(p.save(dir.getPath(), "two"));
		String[] lines = new String(Files.readAllBytes(new File(dir, "two.xpiano.txt").toPath())).split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].endsWith(" 3"));
		assertTrue(lines[1].endsWith(" 61"));

		XPianoFileProcessor q = new XPianoFileProcessor();
		assertTrue(q.load(new File(dir, "two.xpiano.txt")));
		assertEquals("two", q.getFileName());
		assertEquals(2, q.getEventNum());
		assertEquals(61, q.getKeys()[1]);
		// Loading takes the name without its extension, and the last event time equals the time on
		// the last line.
		assertEquals(Integer.parseInt(lines[1].split(" ")[0]), q.getLastEventTime());
	}

	@Test
	public void nothingRecordedSavesNothing() {
		p.createNew();
		// With no keys recorded, save returns false and writes no file.
		assertFalse(p.save(dir.getPath(), "empty"));
		assertFalse(new File(dir, "empty.xpiano.txt").exists());
	}

	@Test
	public void malformedOrEmptyFilesFailToLoad() throws Exception {
		assertTrue(p.load(dir.getPath(), song("ok", "100 1\n200 2\n").getName().replace(".xpiano.txt", "")));
		// The line "2002" has no space, so the whole file fails to load. The event count then
		// drops to 0 instead of keeping the two events loaded before.
		assertFalse(p.load(song("bad", "100 1\n2002\n")));
		assertEquals(0, p.getEventNum());
		assertFalse(p.load(song("empty", "")));
		assertEquals(0, p.getEventNum());
	}

	@Test
	public void loadStopsAtFiveHundredEvents() throws Exception {
		StringBuilder s = new StringBuilder();
		// Writes 600 lines at times 0, 10 up to 5990, with keys kept within 0 to 61. Only the
		// first 500 load, so the last time is 499 × 10 = 4990.
		for (int i = 0; i < 600; i++)
			s.append(i * 10).append(' ').append(i % 62).append('\n');
		assertTrue(p.load(song("long", s.toString())));
		assertEquals(500, p.getEventNum());
		assertEquals(4990, p.getLastEventTime());
	}

	@Test
	public void recordingStopsAtFiveHundredEvents() {
		p.createNew();
		for (int i = 0; i < 500; i++)
			assertTrue(p.addKey(i % 62));
		assertFalse(p.addKey(0));
		assertEquals(500, p.getEventNum());
	}

	@Test
	public void stripExtension() {
		assertEquals("Ode to Joy", XPianoFileProcessor.stripExtension("Ode to Joy.xpiano.txt"));
		// Only the .xpiano.txt suffix is removed; other names come back unchanged.
		assertEquals("notes.txt", XPianoFileProcessor.stripExtension("notes.txt"));
	}

	@Test
	public void sampleSongsLoadFromTheirRawResources() {
		// Loads a sample by name and index from the raw resources: 15 events with first key 28,
		// matching the file copied at start.
		assertTrue(p.loadSample(org.robolectric.RuntimeEnvironment.getApplication(), "Ode to Joy", 1));
		assertEquals(15, p.getEventNum());
		assertEquals(28, p.getKeys()[0]);
	}
}
