package com.pelveza.pianofull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MIDIWriterTest {

	@Before
	public void setUp() {
		App.device();
		Main.APP_DATA_FOLDER = App.DATA;
	}

	static byte[] bytes(int... b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte) b[i];
		return r;
	}

	static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void oneNoteFilesForBothNoteLengths() throws Exception {
		byte[] head = bytes('M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 120, 'M', 'T', 'r', 'k', 0, 0, 0);
		MIDIWriter.createMIDIFiles((byte) 5, 60, 61, true);
		// program 5, note 60 on, 120 ticks (a quarter note), note 60 off, end of track
		assertArrayEquals(concat(head, bytes(14, 0, 0xC0, 5, 0, 0x90, 60, 127, 120, 60, 0, 0, 0xFF, 0x2F, 0)),
				read(App.DATA + "60.mid"));
		assertArrayEquals(concat(head, bytes(14, 0, 0xC0, 5, 0, 0x90, 61, 127, 120, 61, 0, 0, 0xFF, 0x2F, 0)),
				read(App.DATA + "61.mid"));
		MIDIWriter.createMIDIFiles((byte) 5, 60, 60, false);
		// without fixed length the note lasts 960 ticks, written as 0x87 0x40
		assertArrayEquals(concat(head, bytes(15, 0, 0xC0, 5, 0, 0x90, 60, 127, 0x87, 0x40, 60, 0, 0, 0xFF, 0x2F, 0)),
				read(App.DATA + "60.mid"));
	}

	/** A recording of two overlapping presses of one key and a later other key, as exportMIDI writes it. */
	@Test
	public void exportedSongHasDeltaTimesAndItsTrackLength() throws Exception {
		XPianoFileProcessor song = new XPianoFileProcessor();
		song.createNew();
		song.mKeys[0] = 0; song.mTimes[0] = 250;
		song.mKeys[1] = 0; song.mTimes[1] = 500;
		song.mKeys[2] = 25; song.mTimes[2] = 100000;
		song.mEventNums = 3;
		assertTrue(song.exportMIDI(App.DATA, "song", 7));
		byte[] mid = read(App.DATA + "song.mid");
		assertEquals("MThd", new String(mid, 0, 4));
		// format 1, one track, 960 ticks per quarter note
		assertEquals("000000060001000103c0", App.hex(mid, 4, 14));
		assertEquals(mid.length - 22, ((mid[18] & 0xff) << 24) | ((mid[19] & 0xff) << 16) | ((mid[20] & 0xff) << 8) | (mid[21] & 0xff));
		// program 7; 250 ms = 480 ticks (0x83 0x60) to the first note-on, the second press of
		// key 36 480 ticks later; only the last of its note-offs is written, 960 ticks (0x87 0x40)
		// on; key 61 99000 ms = 190080 ticks later (0x8B 0xCD 0x00); the track ends 1920 ticks on
		assertEquals("00c007" + "8360902464" + "8360902464" + "8740802464"
				+ "8bcd00903d64" + "8740803d64" + "8f00ff2f00", App.hex(mid, 22, mid.length));
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
