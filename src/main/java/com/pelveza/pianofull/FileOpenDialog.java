/*
 * Browses the file system through a chain of list dialogs and hands the chosen song file to a
 * listener. show picks a start folder: the given path, else the last folder shown, else the saved
 * record-folder setting. It lists that folder in an AlertDialog whose item taps come back to
 * onClick, and tapping a folder calls show again. mFileList is shared by show and onClick: item i
 * in the visible list is mFileList[i], so both arrays must stay in the same order.
 */
package com.pelveza.pianofull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FileOpenDialog implements DialogInterface.OnClickListener {
	static final String LOGTAG = "FileOpenDialog";

	static public interface onFileOpenDialogListener {
		public void onFileSelected(File file);
	}

	private Context mContext;
	private File[] mFileList;
	private int mSelectedPos;
	private onFileOpenDialogListener mListener = null;
	private String mParentDirectory = "../";
	private String mLastDirectory = null;

	/**
	 * Orders by name with case ignored through uppercasing, so "b.txt" sorts after "A.txt".
	 */
	final Comparator<File> mFileComparator = new Comparator<File>() {
		public int compare(File object1, File object2) {
			return object1.getName().toUpperCase().compareTo(object2.getName().toUpperCase());
		}
	};

	public FileOpenDialog(Context context) {
		mContext = context;
	}

	public void show(String path) {
		try {
			if (path == null) {
				if (mLastDirectory == null) {
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
					path = pref.getString(Main.PREF_KEY_RECORD_FOLDER, XPianoFileProcessor.FOLDER);
				}
				else
					path = mLastDirectory;
			}
			// listFiles returns null when path is not a readable folder; that branch shows only a
			// parent entry, or nothing.
			mFileList = (new File(path)).listFiles();
			if (mFileList != null) {
				Arrays.sort(mFileList, mFileComparator);
			}
			else {
				File f = new File(path);
				// A "../" entry is offered unless the folder has no parent or is the external
				// storage root, so browsing stops at external storage.
				if (!(f == null || f.getParent() == null || f.getAbsolutePath().equals(
						Environment.getExternalStorageDirectory().getAbsolutePath()))) {
					mFileList = new File[1];
					mFileList[0] = f.getParentFile();
					String[] list = { mParentDirectory };
					// Remembered so a later show(null) reopens this folder.
					mLastDirectory = path;
					new AlertDialog.Builder(mContext).setTitle(path).setItems(list, this).show();
				}
				return;
			}

			mLastDirectory = path;

			// Sized for every entry plus the parent row; only the first fileCount slots get
			// filled.
			String[] list = new String[mFileList.length + 1];
			File[] sortedFileList = new File[mFileList.length + 1];
			int fileCount = 0;

			{
				File f = new File(path);
				if (!(f == null || f.getParent() == null || f.getAbsolutePath().equals(
						Environment.getExternalStorageDirectory().getAbsolutePath()))) {
					sortedFileList[fileCount] = f.getParentFile();
					list[fileCount] = mParentDirectory;
					fileCount++;
				}
			}

			// Two passes over the already sorted array put folders first and songs after, each
			// group still in name order.
			for (File file : mFileList) {
				if (file.isDirectory()) {
					sortedFileList[fileCount] = file;
					list[fileCount] = file.getName() + "/";
					fileCount++;
				}
			}

			for (File file : mFileList) {
				// Only ".xpiano.txt" files are listed, shown without the suffix:
				// "song1.xpiano.txt" appears as "song1".
				if (file.getName().endsWith(".xpiano.txt")) {
					sortedFileList[fileCount] = file;
					list[fileCount] = file.getName().substring(0, file.getName().length() - ".xpiano.txt".length());
					fileCount++;
				}
			}

			// Trimmed to the filled slots so the index passed to onClick matches mFileList
			// directly.
			mFileList = new File[fileCount];
			String[] slist = new String[fileCount];
			for (int i = 0; i < fileCount; i++) {
				mFileList[i] = sortedFileList[i];
				slist[i] = list[i];
			}
			new AlertDialog.Builder(mContext).setTitle(path).setItems(slist, this).show();
		} catch (Exception e) {
		}
	}

	/**
	 * which indexes the list last shown; a folder, including the parent entry, opens a new list,
	 * and a file goes to the listener.
	 */
	public void onClick(DialogInterface dialog, int which) {
		mSelectedPos = which;
		if (mFileList != null) {
			File file = mFileList[which];
			if (file.isDirectory()) {
				show(file.getAbsolutePath());
			} else if (mListener != null) {
				mListener.onFileSelected(file);
			}
		}
	}

	/**
	 * Meaningful only after onClick has set mSelectedPos for the current mFileList.
	 */
	public String getSelectedFileName() {
		return mFileList[mSelectedPos].getName();
	}

	public void setOnFileOpenDialogListener(onFileOpenDialogListener listener) {
		mListener = listener;
	}

}
