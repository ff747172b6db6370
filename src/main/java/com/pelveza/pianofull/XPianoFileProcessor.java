/*
 * Records piano key presses with millisecond offsets into fixed-size parallel arrays, writes them
 * as "time key" text lines, reads them back from a file or a raw resource, and exports them
 * through MIDIWriter. createNew must come before addKey, which accepts keys only until
 * stopCreating is called or 500 events are held. save and exportMIDI read the same mKeys, mTimes
 * and mEventNums that every load method overwrites.
 */
package com.pelveza.pianofull;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;

public class XPianoFileProcessor {
	static final int MAX_EVENT_NUM = 500;
	static final String FOLDER = Environment.getExternalStorageDirectory() + "/xPiano";
	static final String EXTENSION = ".xpiano.txt";
	
	String mFileName = null;
	
	/**
	 * Parallel arrays: entry i holds a key and its time offset in ms. Only the first mEventNums
	 * entries are meaningful, and getKeys/getTimes hand out these same arrays.
	 */
	int[] mKeys = new int[MAX_EVENT_NUM];
	int[] mTimes = new int[MAX_EVENT_NUM];
	int mEventNums;
	int mLastEventTime;
	
	int mStartTime;
	boolean mCreating;
	
	MIDIWriter mMIDIWriter  = new MIDIWriter();
	
	public void createNew() {
		mCreating = true;
		mEventNums = 0;
	}
	
	public boolean addKey(int key) {
		if (mCreating && mEventNums < MAX_EVENT_NUM) {
			mKeys[mEventNums] = key;
			if (mEventNums == 0) {
				// The time origin is set 500 ms before the first key, so the first event gets an
				// offset of about 500 rather than 0.
				mStartTime = (int)System.currentTimeMillis() - 500;
			}
			mTimes[mEventNums] = (int) System.currentTimeMillis() - mStartTime;
			mEventNums ++;
			return true;
		}
		return false;
	}
	
	public void stopCreating() {
		mCreating = false;
	}
	
	public boolean save(String folder, String name) {
		try {
			if (mEventNums > 0) {
				// With no events nothing is written and false is returned; otherwise FileWriter
				// replaces any existing file of that name.
				FileWriter writer = new FileWriter(new File(folder + "/" + name + EXTENSION));
				for (int i = 0; i < mEventNums; i++) {
					writer.write(mTimes[i] + " " + mKeys[i] + "\n");
				}
				writer.flush();
				writer.close();
				return true;
			}
		} catch (Exception e) {
			Log.i("save error", e.toString());
		}
		return false;
	}
	
	public boolean exportMIDI(String folder, String name, int tone) {
		if (mEventNums > 0) {
			mMIDIWriter.start(folder, name, false);
			mMIDIWriter.setNoteColor(tone);
			for (int i = 0; i < mEventNums; i++) {
				// Keys are shifted by 36 to become MIDI note numbers, so key 0 becomes note 36.
				// Times are passed through in ms.
				mMIDIWriter.addMIDIKeyEvent(mKeys[i] + 36, mTimes[i]);
			}
			mMIDIWriter.sortKeyEvent();
			return mMIDIWriter.stop();
		}
		return false;
	}
	
	public boolean load(File file) {
		try {
			FileInputStream is = new FileInputStream(file);
			InputStreamReader in = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(in);
			String line;
			int count = 0;
			// reads a line of text
			while ((line = br.readLine()) != null) {
				// Each line must be "time key" separated by a space. Without a space, indexOf
				// gives -1 and substring throws, so the whole load fails and mEventNums is reset
				// to 0.
				int space_pos = line.indexOf(' ');
				mTimes[count] = Integer.parseInt(line.substring(0, space_pos));
				mKeys[count] = Integer.parseInt(line.substring(space_pos + 1));
				// Reading stops after 500 entries, and any further lines are ignored.
				if (++count >= MAX_EVENT_NUM) break;
			}
			// Cuts the extension's length off the name without checking for it, so
			// "song.xpiano.txt" gives "song".
			mFileName = file.getName().substring(0, file.getName().length() - EXTENSION.length());
			mEventNums = count;
			// An empty file leaves count at 0, so mTimes[-1] throws and the load returns false.
			mLastEventTime = mTimes[count - 1];
			br.close();
			in.close();
			is.close();
			return true;
		} catch (Exception e) {
			mEventNums = 0;
			Log.i("load error", e.toString());
			return false;
		}
	}
	
	/**
	 * Load event list from a xPiano style file
	 * 
	 * @param filename Name of the file
	 */
	public boolean load(String folder, String filename) {
		try {
			File file = new File(folder + "/" + filename + EXTENSION);
			FileInputStream is = new FileInputStream(file);
			InputStreamReader in = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(in);
			String line;
			int count = 0;
			// reads a line of text
			while ((line = br.readLine()) != null) {
				int space_pos = line.indexOf(' ');
				mTimes[count] = Integer.parseInt(line.substring(0, space_pos));
				mKeys[count] = Integer.parseInt(line.substring(space_pos + 1));
				if (++count >= MAX_EVENT_NUM) break;
			}
			mFileName = filename;
			mEventNums = count;
			mLastEventTime = mTimes[count - 1];
			br.close();
			in.close();
			is.close();
			return true;
		} catch (Exception e) {
			mEventNums = 0;
			Log.i("load error", e.toString());
			return false;
		}
	}
	
	public boolean loadSample(Context context, String filename, int id) {
		try {
			// The resource ID is R.raw.tune1_twinkle plus id; filename is kept only as the display
			// name.
			InputStream is = context.getResources().openRawResource(R.raw.tune1_twinkle + id);
			InputStreamReader in = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(in);
			String line;
			int count = 0;
			// reads a line of text
			while ((line = br.readLine()) != null) {
				int space_pos = line.indexOf(' ');
				mTimes[count] = Integer.parseInt(line.substring(0, space_pos));
				mKeys[count] = Integer.parseInt(line.substring(space_pos + 1));
				if (++count >= MAX_EVENT_NUM) break;
			}
			mFileName = filename;
			mEventNums = count;
			mLastEventTime = mTimes[count - 1];
			br.close();
			in.close();
			is.close();
			return true;
		} catch (Exception e) {
			mEventNums = 0;
			Log.i("load error", e.toString());
			return false;
		}
	}
	
	public boolean deleteFile() {
		// The path is built from FOLDER and the current name. The in-memory events are cleared
		// before the delete, whatever its result.
		File file = new File(FOLDER + "/" + mFileName + EXTENSION);
		mEventNums = 0;
		mLastEventTime = 0;
		mFileName = null;
		return file.delete();
	}
	
	public String getFileName() {
		return mFileName;
	}
	
	public int getEventNum() {
		return mEventNums;
	}

	public int[] getKeys() {
		return mKeys;
	}

	public int[] getTimes() {
		return mTimes;
	}

	public int getLastEventTime() {
		return mLastEventTime;
	}
	
	/**
	 * A name without the extension comes back unchanged, so "a.xpiano.txt" gives "a" and "a.txt"
	 * stays "a.txt".
	 */
	public static String stripExtension(String filename) {
		if (filename.endsWith(EXTENSION)) {
			return filename.substring(0, filename.length() - EXTENSION.length());
		}
		return filename;
	}
}
