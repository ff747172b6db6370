/*
 * A settings entry that shows the record folder as its summary and changes it through
 * FolderSelectDialog. onBindView reads the value saved under this preference's key, falling back
 * to XPianoFileProcessor.FOLDER. onClick opens the dialog at that folder, and the chosen path is
 * written back to the default shared preferences and shown in the summary.
 */
package com.pelveza.pianofull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Folder Selection Preference
 */
public class FolderSelectPreference extends Preference {
	private Context mContext;
	private String mKeyValue;
	private FolderSelectDialog mFolderSelectDialog;

	public FolderSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FolderSelectPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

    /**
     * stores the context
     */
	void init(Context context) {
		mContext = context;
	}

	@Override
	protected void onBindView(View view) {
		// Set before the lookup so the summary still has a folder when getSharedPreferences
		// returns null.
		mKeyValue = XPianoFileProcessor.FOLDER;
		// retrieves the saved setting of folder path
        // shows current record path
		SharedPreferences pref = getSharedPreferences();
		if (pref != null)
			mKeyValue = pref.getString(getKey(), XPianoFileProcessor.FOLDER);
		setSummary(mContext.getString(R.string.set_summary_record_folder,
				mKeyValue));
		super.onBindView(view);
	}

    /**
     * shows folderselection dialog and retrieves the target folder path
     */
	@Override
	protected void onClick() {
		// The dialog and its listener are made once and reused on later clicks.
		if (mFolderSelectDialog == null) {
			mFolderSelectDialog = new FolderSelectDialog(getContext());
			mFolderSelectDialog
					.setOnFolderSelectDialogListener(new FolderSelectDialog.onFolderSelectDialogListener() {
						public void onFolderSelected(String path) {
							mKeyValue = path;
							setValue();
						}
					});
		}
		// Opens at the folder from the last bind or the last selection, whichever came later.
		mFolderSelectDialog.show(mKeyValue);
	}

    /**
     * saves the selected folder path
     */
	private void setValue() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString(getKey(), mKeyValue);

		setSummary(mContext.getString(R.string.set_summary_record_folder,
				mKeyValue));

		// commit writes to storage before it returns.
		ed.commit();
	}
}
