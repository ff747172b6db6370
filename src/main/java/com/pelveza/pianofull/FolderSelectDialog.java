/*
 * Lets the user walk through folders, pick one, or make a new one. show lists the subfolders of
 * path, plus a "../" entry, in an AlertDialog; tapping an entry calls show again for that folder.
 * The negative button reports the folder being viewed to the listener, and the positive button
 * opens the new-folder dialog. That dialog is built once and reused, and when it closes it reopens
 * the browser at the new folder or the current one. Every show call replaces mCurrentDirectoryPath
 * and mDirectoryList, which all click handlers read.
 */
package com.pelveza.pianofull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FolderSelectDialog {
	static public interface onFolderSelectDialogListener {
		public void onFolderSelected(String path);
	}

	private AlertDialog mCreateNewFolderDialog;
	private EditText mETNewFolderName;
	
	private Context mContext;
	private String mParentDirectory = "../";
	/**
	 * Folder the visible list belongs to; read by the buttons, the item handler and the new-folder
	 * dialog.
	 */
	private String mCurrentDirectoryPath;
	/**
	 * Entry names in display order; item which maps to mDirectoryList.get(which).
	 */
	private ArrayList<String> mDirectoryList;
	private onFolderSelectDialogListener mListener;

	public FolderSelectDialog(Context context) {
		mContext = context;
		mDirectoryList = new ArrayList<String>();
	}

	public void show(String path) {
		try {
			mCurrentDirectoryPath = path;
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(path);
			builder.setPositiveButton(R.string.create_new_folder, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showCreateNewFolderDialog();
				}
			});
			// This OK button reports the folder whose contents are on screen, not an entry in the
			// list.
			builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.onFolderSelected(mCurrentDirectoryPath);
					}
				}
			});
			builder.create();
			
			File[] files = new File(path).listFiles();
			mDirectoryList.clear();
			File f = new File(mCurrentDirectoryPath);
			// The parent entry goes in first, except at a folder with no parent or at the external
			// storage root.
			if (f.getParent() != null && !f.getAbsolutePath().equals(
							Environment.getExternalStorageDirectory().getAbsolutePath()))
				mDirectoryList.add(mParentDirectory);

			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						mDirectoryList.add(file.getName());
					}
				}
				// Plain case-sensitive String order, so "B" sorts before "a"; "../" stays on top
				// only while no name starts with a character below '.', such as '-'.
				Collections.sort(mDirectoryList);
			}
			builder.setItems(mDirectoryList.toArray(new String[mDirectoryList.size()]), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String name = mDirectoryList.get(which);
					if(name.equals(mParentDirectory)){
						File file = new File(mCurrentDirectoryPath);
						// getParent gives null only for a path with no parent, and then no new
						// list is shown.
						String parentPath = file.getParent();
						if(parentPath != null)
							show(parentPath);
					}else{
						// The child path is joined by hand: "/sdcard/music" and "jazz" give
						// "/sdcard/music/jazz".
						show( mCurrentDirectoryPath + "/" + mDirectoryList.get(which));
					}
				}
			});
			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * The dialog and its text field are made on the first call and kept for later calls.
	 */
	void showCreateNewFolderDialog() {
		if (mCreateNewFolderDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.create_new_folder);
			DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// OK and Cancel share this listener; which tells them apart, and any case
					// other than OK just reopens the current folder.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						String name = mETNewFolderName.getText().toString();
						String newFolderPath = mCurrentDirectoryPath + "/" + name;
						File file = new File(newFolderPath);
						// A name already taken by a file or folder counts as a failure and returns
						// to the current list.
						if (file.exists()) {
							Toast.makeText(mContext, R.string.failed_to_create_new_folder, Toast.LENGTH_LONG).show();
							show(mCurrentDirectoryPath);
						} else {
							if (!file.mkdir()) {
								Toast.makeText(mContext,
										R.string.failed_to_create_new_folder, Toast.LENGTH_LONG).show();
								show(mCurrentDirectoryPath);
							} else {
								Toast.makeText(mContext,
										mContext.getString(
												R.string.succeeded_in_creating_new_folder,
												name),
										Toast.LENGTH_LONG)
										.show();
								// Opens the browser inside the new folder so it can be picked at
								// once.
								show(newFolderPath);
							}
						}
					} else {
						show(mCurrentDirectoryPath);
					}
				}
			};
			builder.setPositiveButton(android.R.string.ok, dialogListener);
			builder.setNegativeButton(android.R.string.cancel, dialogListener);
			LinearLayout ll = new LinearLayout(mContext);
			ll.setPadding(12, 8, 12, 8);
			ll.setOrientation(LinearLayout.VERTICAL);
			TextView text = new TextView(mContext);
			text.setText(R.string.new_folder_name);
			text.setTextSize(20);
			mETNewFolderName = new EditText(mContext);
			mETNewFolderName.setSingleLine();
			ll.addView(text);
			ll.addView(mETNewFolderName);
			builder.setView(ll);
			mCreateNewFolderDialog = builder.create();
		}
		// The reused field still holds the last name typed, so it is cleared before each showing.
		mETNewFolderName.setText("");
		mCreateNewFolderDialog.show();
	}
	public void setOnFolderSelectDialogListener(onFolderSelectDialogListener listener) {
		mListener = listener;
	}

}
