/*
 * Records played notes as a one-track Standard MIDI File. start() sets the file path and resets
 * the buffer. Key presses are queued by addMIDIKeyEvent as on/off pairs, and sortKeyEvent orders
 * them by time and encodes them into mDataBody through writeNote and writeDeltaTime. stop() then
 * writes the header, track length, body and end-of-track. The static createMIDIFiles writes a
 * separate short single-note file for each note in a range.
 */
package com.pelveza.pianofull;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MIDIWriter {
	static final int MAX_DATA_SIZE = 1000;
	/**
	 * With writeDeltaTime treating 500 ms as one quarter note, one millisecond is 1.92 ticks.
	 */
	static final int TPQN = 960; // ticks per quarter-note
	static final byte[] eot = {(byte)0xff, (byte)0x2f, (byte)0x00};

	private String mFilePath;
	private boolean mWriting;
	private byte mNoteVelocity = 100;
	byte[] mDataBody;
	private int mDataSize;
	ArrayList<MIDIKeyEvent> mMIDIKeyEventList;
	long mPreEventTime;
	
	public MIDIWriter() {
		// The 100 spare bytes absorb a write that starts just under MAX_DATA_SIZE, since the limit
		// is checked only before each event.
		mDataBody = new byte[MAX_DATA_SIZE + 100];
		File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xPiano");
		f.mkdir();
		mMIDIKeyEventList = new ArrayList<MIDIKeyEvent>();
	}
	
	public boolean start(String folderName, String filename, boolean addTimeInfo) {
		boolean result = false;
		if (!mWriting) {
			try {
				mFilePath = folderName + "/" + filename + ".mid";
			} catch (Exception e) {
				return result;
			}
			mMIDIKeyEventList.clear();
			mWriting = true;
			mDataSize = 0;
			// With time info, the first delta is measured from the current clock in ms; otherwise
			// event times count from zero.
			if (addTimeInfo)
				mPreEventTime = System.currentTimeMillis();
			else
				mPreEventTime = 0;
			result = true;
		}
		return result;
	}

	public boolean stop() {
		boolean result = false;
		if (mWriting) {
			try {
				FileOutputStream outputStream = new FileOutputStream(mFilePath);
				// Header: "MThd", length 6, format 1, one track, division 0x03C0 = 960 = TPQN,
				// then the "MTrk" tag.
				byte[] buffer = new byte[18];
				buffer[0] = 'M'; buffer[1] = 'T'; buffer[2] = 'h'; buffer[3] = 'd';
				buffer[7] = 6;
				buffer[9] = 1; buffer[11] = 1; buffer[12] = 3;
				buffer[13] = (byte)0xC0;
				buffer[14] = 'M'; buffer[15] = 'T'; buffer[16] = 'r'; buffer[17] = 'k';
				outputStream.write(buffer);
				// The track length covers the body, the two bytes written before end-of-track, and
				// the 3-byte end-of-track event.
				int dataSize = mDataSize + 2 + eot.length;
				buffer = new byte[4];
				// Writes the length big-endian, e.g. 1005 becomes 00 00 03 ED.
				for (int i = 3; i >= 0; --i) {
					buffer[i] = (byte)(dataSize % 256);
					dataSize /= 256;
				}
				outputStream.write(buffer);
				outputStream.write(mDataBody, 0, mDataSize);
				outputStream.write(0x8f);
				outputStream.write(0x00);
				outputStream.write(eot);
				outputStream.flush();
				outputStream.close();
			} catch (Exception e) {
				return result;
			}
			mWriting = false;
			result = true;
		}
		return result;
	}
	
	public void setNoteColor(int note_color) {
		if (!mWriting) return;
		if (mDataSize >= MAX_DATA_SIZE)
			return;
		try {
			// Zero delta, then a channel-0 program change selecting note_color.
			mDataBody[mDataSize] = (byte)0x00;
			++mDataSize;
			mDataBody[mDataSize] = (byte)0xC0;
			++mDataSize;
			mDataBody[mDataSize] = (byte) note_color;
			++mDataSize;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void addMIDIKeyEvent(int key, int time) {
		if (!mWriting) return;
		mMIDIKeyEventList.add(new MIDIKeyEvent(time, key, true));
		// The matching note-off is queued 500 ms later, one quarter note at this scale.
		mMIDIKeyEventList.add(new MIDIKeyEvent(time + 500, key, false));
	}
	
	public void sortKeyEvent() {
		Collections.sort(mMIDIKeyEventList, new MIDIKeyEventComparator());
		int size = mMIDIKeyEventList.size();
		// Counts notes still sounding per key, indexed from key 36, so keys must lie in
		// 36..35+SOUND_NUM. An off is written only when its count reaches zero, e.g. presses at 0
		// and 300 ms give on 0, on 300, a skipped off at 500 and an off at 800.
		int[] preventCount = new int[Keyboard.SOUND_NUM];
		for (int i = 0; i < Keyboard.SOUND_NUM; ++i) preventCount[i] = 0;
		for (int i = 0; i < size; ++i) {
			MIDIKeyEvent kv = mMIDIKeyEventList.get(i);
			if (kv.noteOn) {
				++preventCount[kv.key - 36];
			} else {
				--preventCount[kv.key - 36];
				if (preventCount[kv.key - 36] >= 1)
					continue;
			}
			writeNote(mMIDIKeyEventList.get(i));
		}
	}
	
	public void writeNote(MIDIKeyEvent kv)  {
		if (!mWriting) return;
		if (mDataSize >= MAX_DATA_SIZE)
			return;
		// The delta is the gap from the previously written event, in ms.
		writeDeltaTime((int)(kv.time - mPreEventTime));
		mDataBody[mDataSize] = kv.noteOn ? (byte)0x90 : (byte)0x80;
		++mDataSize;
		mDataBody[mDataSize] = (byte)kv.key;
		++mDataSize;
		mDataBody[mDataSize] = mNoteVelocity;
		++mDataSize;
		mPreEventTime = kv.time;
	}


	public boolean writeDeltaTime(int value_ms) {
		// Converts ms to ticks with rounding, e.g. 500 ms becomes 960 ticks, encoded as 0x87 0x40.
		int value_tick = (int)(TPQN / 500.0 * value_ms + 0.5);
		int writeValue = value_tick;
		byte[] tmp_t = new byte[6];
		int k = 0; // count how many bytes to represent the value
		// Splits the value into 7-bit groups, least significant first, with at most five groups.
		while (writeValue >= 0x80) {
			tmp_t[k] = (byte)(writeValue % 0x80);
			writeValue /= 0x80;
			++k;
			if (k == 5) {
				writeValue = 0x7f;
				break;
			}
		}
		tmp_t[k] = (byte)writeValue;
		// Writes the groups most significant first, with the high bit set on every byte except the
		// last.
		for (; k > 0; --k) {
			mDataBody[mDataSize] = (byte)(tmp_t[k] + 0x80);
			++mDataSize;
		}
		mDataBody[mDataSize] = tmp_t[0];
		++mDataSize;
		return true;
	}
	
	/**
	 * For each note from minnote to maxnote, writes APP_DATA_FOLDER plus the note number plus
	 * ".mid", holding a program change, a full-velocity note-on and then a velocity-0 note-on
	 * using running status. Division is 120 ticks, and the note lasts 120 ticks when
	 * fix_note_value is set, otherwise 960.
	 */
	public static void createMIDIFiles(byte program, int minnote, int maxnote, boolean fix_note_value) {
		if (fix_note_value) {
			byte[] header = new byte[36];
			header[0] = 'M'; header[1] = 'T'; header[2] = 'h'; header[3] = 'd';
			header[7] = 6;
			header[11] = 1;
			header[13] = 120;
			header[14] = 'M'; header[15] = 'T'; header[16] = 'r'; header[17] = 'k';
			header[21] = 14;
			header[23] = (byte)0xC0;
			header[24] = program; // (range0~127) 35:Fretless bass 44:Tremolo-Strg
			header[26] = (byte)0x90; header[27] = 36; header[28] = 127;
			header[29] = 120; // delta time of 120 ticks
			header[30] = 36;
			header[33] = (byte)0xFF; header[34] = 0x2F;
			FileOutputStream outputStream;
			for (int i = minnote; i <= maxnote; ++i) {
				try {
					outputStream = new FileOutputStream(Main.APP_DATA_FOLDER + i + ".mid");
					// Only the note bytes change between files; the rest of the header is reused.
					header[27] = (byte)i;
					header[30] = (byte)i;
					outputStream.write(header);
					outputStream.flush();
					outputStream.close();
				} catch (Exception e) {
					Log.e("createMIDIFiles", e.toString());
				}
			}
		} else {
			byte[] header = new byte[37];
			header[0] = 'M'; header[1] = 'T'; header[2] = 'h'; header[3] = 'd';
			header[7] = 6;
			header[11] = 1;
			header[13] = 120;
			header[14] = 'M'; header[15] = 'T'; header[16] = 'r'; header[17] = 'k';
			header[21] = 15;
			header[23] = (byte)0xC0;
			header[24] = program; // (range0~127) 35:Fretless bass 44:Tremolo-Strg
			header[26] = (byte)0x90; header[27] = 36; header[28] = 127;
			// delta time of 960 ticks as a variable-length quantity
			header[29] = (byte)0x87;
			header[30] = 0x40;
			header[31] = 36;
			header[32] = 0;
			header[34] = (byte)0xFF; header[35] = 0x2F;
			FileOutputStream outputStream;
			for (int i = minnote; i <= maxnote; ++i) {
				try {
					outputStream = new FileOutputStream(Main.APP_DATA_FOLDER + i + ".mid");
					header[27] = (byte)i;
					header[31] = (byte)i;
					outputStream.write(header);
					outputStream.flush();
					outputStream.close();
				} catch (Exception e) {
					Log.e("createMIDIFiles", e.toString());
				}
			}
		}
	}
	
	class MIDIKeyEvent {
		int time;
		int key;
		boolean noteOn;
		public MIDIKeyEvent (int _time, int _key, boolean _noteOn) {
			time = _time;
			key = _key;
			noteOn = _noteOn;
		}
		@Override
		public String toString() {
			return time + ", " + key + ", " + noteOn;
		}
	}
	
	class MIDIKeyEventComparator implements Comparator<MIDIKeyEvent> {
		 public int compare(MIDIKeyEvent object1, MIDIKeyEvent object2) {
				// Collections.sort is stable, so events with equal times keep the order they were
				// added in.
				return object1.time - object2.time;
		}
	}
}
