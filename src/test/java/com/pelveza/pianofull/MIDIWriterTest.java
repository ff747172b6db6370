package com.pelveza.pianofull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;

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

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
