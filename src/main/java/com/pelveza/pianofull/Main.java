/*
 * Hosts the piano keyboard and its top menu bar, choosing at startup between the multi-touch UI
 * and an older single-touch UI by checking whether MotionEvent has getPointerCount. onCreate reads
 * and seeds preferences, copies bundled sample tunes to external storage once, then wires each
 * menu button to the keyboard, its player (practice) panel, recording, tone selection and file
 * dialogs. The player buttons act on a panel that the keyboard creates when player mode starts, so
 * they stay disabled until then. onResume and onPause restore and save the scroll position and
 * reload settings, and onKeyDown lets configurable hardware keys press the same buttons.
 */
package com.pelveza.pianofull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Main extends Activity
{
	/**
	 * Only one of the two containers is ever assigned, chosen by mOldVersion, so every keyboard
	 * call in this class branches on that flag before touching either field.
	 */
	private KeyboardContainer mKeyboardContainer;
	private KeyboardContainerOld mKeyboardContainerOld;
	private boolean mOldVersion;
	private ImageButton mFileOpenButton, mStopButton, mPlayPauseButton, 
		mRecordButton, mSoundButton, mPlayerSettingButton, mPracticeToggleButton;
	private Button mToneButton;
	private ToneColorSelectorFull mToneColorSelectorFull;
	private AlertDialog mPlayerSettingDialog, mFileSaveDialog, mAboutDialog, mFileDeleteConfirmDialog;
	/**
	 * The delete dialog reuses the file-open dialog class; only its listener differs, asking for
	 * confirmation instead of loading.
	 */
	private FileOpenDialog mFileOpenDialog, mFileDeleteDialog;
	/**
	 * The selected file and its stripped name are held in fields because the confirm dialog's OK
	 * listener is built once, and reading fields lets it act on whichever file was picked most
	 * recently.
	 */
	private File mDeleteFile;
	boolean mPracticeOn, mSoundOn, mRecordOn;
	/**
	 * These panel references are copied from the keyboard after startPractice or
	 * createPracticePanel and stay null until player mode is first switched on, which is why the
	 * buttons using them start disabled.
	 */
	private Keyboard.PracticeModePanel mPracticeModePanel;
	private KeyboardOld.PracticeModePanel mPracticeModePanelOld;
	private HorizontalScrollView mTopMenu;
	/**
	 * True while the tone list is shown; it blocks reopening the list and makes the back key close
	 * it.
	 */
	private boolean mToneSelecting;
	private TextView mPlaySpeedTextView;
	private SeekBar mPlaySpeedSeekBar;
	private Button mPlaySpeedDefaultButton;
	private CheckBox mWaitPlayerTouchCheckbox;
	static String PREF_KEY_SCROLL = "PREF_KEY_SCROLL_POS";		// 楽器を閉じるときに保存、再開時に読み出し
	/**
	 * These keys stay null until onCreate fills them from string resources, so they can be used
	 * only after onCreate has run.
	 */
	static String PREF_KEY_FULLSCREEN;
	static String PREF_KEY_SOUND_WITH_MOVE;
	static String PREF_KEY_AUTOSCROLL;
	static String PREF_KEY_HOLD_MAIN_KEYBOARD;
	static String PREF_KEY_TWO_LEVEL_VIEW;
	static String PREF_KEY_RECORD_FOLDER;
	static String PREF_KEY_COPY_SAMPLES_TO_SD = "PREF_KEY_COPY_SAMPLES_TO_SD";
	/**
	 * Built in onCreate from the package name, with a trailing slash so file names can be appended
	 * directly.
	 */
	static String APP_DATA_FOLDER;
	static String PREF_KEY_KEYMAP_SELECT_TONE;
	static String PREF_KEY_KEYMAP_SWITCH_PLAYERMODE;
	static String PREF_KEY_KEYMAP_OPEN_FILE;
	static String PREF_KEY_KEYMAP_BACK_TO_START;
	static String PREF_KEY_KEYMAP_PLAY_PAUSE;
	static String PREF_KEY_KEYMAP_OPEN_PLAYERMODE_SETTING;
	static String PREF_KEY_KEYMAP_PLAYERMODE_SOUND;
	static String PREF_KEY_KEYMAP_RECORDING;
	static String PREF_KEY_KEYMAP_TOGGLE_BUTTONS;
	String mRecordFolder;
	/**
	 * Request code passed to the settings activity so onActivityResult can reload preferences when
	 * it returns.
	 */
	static final int REQUEST_SETTING = 0;
	private String mDeleteFileName;
	
	/**
	 * Key codes read from preferences; the default -1 matches no key code that onKeyDown receives,
	 * so an unmapped action never fires.
	 */
	int mKeyCodeSelectTone;
	int mKeyCodeSwitchPlayerMode;
	int mKeyCodeOpenFile;
	int mKeyCodeBackToStart;
	int mKeyCodePlayPause;
	int mKeyCodeOpenPlayerModeSetting;
	int mKeyCodePlayerModeSound;
	int mKeyCodeRecording;
	int mKeyCodeToggleButtons;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		APP_DATA_FOLDER = "/data/data/" + this.getPackageName() + "/";		// アプリのデータ領域

		// 音色ファイルが無ければ音色をリセット
		File file = new File(APP_DATA_FOLDER + "48.mid");		
		// The reset is committed here, before setContentView below builds the keyboard views.
		if(!file.exists()) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("PREF_KEY_TONE", 0);
			editor.commit();
		}
		
		// サンプルファイルをSDにコピー
		boolean need_copy_sampled = pref.getBoolean(PREF_KEY_COPY_SAMPLES_TO_SD, true);
		if(need_copy_sampled) {
			if(copySamplesToSD()) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(PREF_KEY_COPY_SAMPLES_TO_SD, false);
				editor.commit();									
			}
		}
		
		// マルチタッチ非対応なら旧UIを使う
		mOldVersion = false;
		// Reflection probe: if the method is missing, getMethod throws and the older single-touch
		// layout is used.
		try {
			MotionEvent.class.getMethod("getPointerCount");
		} catch (NoSuchMethodException e) {
			mOldVersion = true;
		}
		
		// Window features must be requested before setContentView is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mToneSelecting = false;
		PREF_KEY_FULLSCREEN = getString(R.string.set_key_fullscreen);
		PREF_KEY_SOUND_WITH_MOVE = getString(R.string.set_key_move_sound_on);
		PREF_KEY_AUTOSCROLL = getString(R.string.set_key_autoscroll);
		PREF_KEY_HOLD_MAIN_KEYBOARD = getString(R.string.set_key_hold_main_keyboard);
		PREF_KEY_TWO_LEVEL_VIEW = getString(R.string.set_key_two_level_view);
		PREF_KEY_RECORD_FOLDER = getString(R.string.set_key_record_folder);
		PREF_KEY_KEYMAP_SELECT_TONE = getString(R.string.set_key_keymap_select_tone);
		PREF_KEY_KEYMAP_SWITCH_PLAYERMODE = getString(R.string.set_key_keymap_switch_playermode);
		PREF_KEY_KEYMAP_OPEN_FILE = getString(R.string.set_key_keymap_open_file);
		PREF_KEY_KEYMAP_BACK_TO_START = getString(R.string.set_key_keymap_back_to_start);
		PREF_KEY_KEYMAP_PLAY_PAUSE = getString(R.string.set_key_keymap_play);
		PREF_KEY_KEYMAP_OPEN_PLAYERMODE_SETTING = getString(R.string.set_key_keymap_playermode_setting);
		PREF_KEY_KEYMAP_RECORDING = getString(R.string.set_key_keymap_record);
		PREF_KEY_KEYMAP_PLAYERMODE_SOUND = getString(R.string.set_key_keymap_playermode_sound);
		PREF_KEY_KEYMAP_TOGGLE_BUTTONS = getString(R.string.set_key_keymap_toggle_buttons);

		// With false, defaults from the settings XML are written only if they have never been
		// applied, so values the user changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		// 画面ON

		// Makes the volume keys adjust the music stream that the keyboard plays on while this
		// activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		boolean b = pref.getBoolean(PREF_KEY_FULLSCREEN, true);
		if(b)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);		// フルスクリーン
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Overwritten a few steps later from the saved player-sound setting.
		mSoundOn = true;
		
		if(mOldVersion) {
			setContentView(R.layout.main_old);
			mKeyboardContainerOld = (KeyboardContainerOld)findViewById(R.id.keyboard);
		}
		else {
			setContentView(R.layout.main);
			mKeyboardContainer = (KeyboardContainer)findViewById(R.id.keyboard);
		}
		
		mTopMenu = (HorizontalScrollView)findViewById(R.id.TopMenu);
		// Toggles player mode: the player buttons are enabled exactly when mPracticeOn is true,
		// and recording is disabled while it is on.
		mPracticeToggleButton = (ImageButton)findViewById(R.id.PracticeToggle);
		mPracticeToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPracticeOn = !mPracticeOn;
				mFileOpenButton.setEnabled(mPracticeOn);
				mStopButton.setEnabled(mPracticeOn);
				mPlayPauseButton.setEnabled(mPracticeOn);
				mSoundButton.setEnabled(mPracticeOn);
				mPlayerSettingButton.setEnabled(mPracticeOn);
				// The panel reference is read only after startPractice, so the stop, play, sound
				// and setting buttons act on the panel this call created.
				if(mPracticeOn) {
					if(mOldVersion) {
						mKeyboardContainerOld.mKeyboard.startPractice();
						mPracticeModePanelOld = mKeyboardContainerOld.mKeyboard.mPracticeModePanel;
						mPracticeModePanelOld.setPlayPauseButton(mPlayPauseButton);
					}
					else {
						mKeyboardContainer.mKeyboard.startPractice();
						mPracticeModePanel = mKeyboardContainer.mKeyboard.mPracticeModePanel;
						mPracticeModePanel.setPlayPauseButton(mPlayPauseButton);
					}
					mPracticeToggleButton.setImageResource(R.drawable.practice_on);
					mRecordButton.setEnabled(false);
				}
				else {
					if(mOldVersion)
						mKeyboardContainerOld.mKeyboard.stopPractice();
					else
						mKeyboardContainer.mKeyboard.stopPractice();
					mPracticeToggleButton.setImageResource(R.drawable.practice_off);
					// Leaving player mode re-enables recording, which was blocked while the panel
					// was active.
					mRecordButton.setEnabled(true);
				}
				// Redraws the keyboard so it shows or hides the player-mode display at once.
				if(mOldVersion)
					mKeyboardContainerOld.invalidate();
				else
					mKeyboardContainer.invalidate();
			}
		});
		
		mFileOpenButton = (ImageButton)findViewById(R.id.FileOpenButton);
		mFileOpenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFileOpenDialog();
			}
		});

		mStopButton = (ImageButton)findViewById(R.id.StopButton);
		mStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reaches the panel without a null check; this works because the button is enabled
				// only after player mode has set the panel.
				if(mOldVersion)
					mPracticeModePanelOld.stop();
				else
					mPracticeModePanel.stop();
			}
		});
		
		mPlayPauseButton = (ImageButton)findViewById(R.id.PlayPauseButton);
		mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// One button does both jobs: if the panel is currently updating it pauses,
				// otherwise it resumes.
				if(mOldVersion) {
					if(mPracticeModePanelOld.isUpdating())
						mPracticeModePanelOld.pause();
					else
						mPracticeModePanelOld.resume();
				}
				else {
					if(mPracticeModePanel.isUpdating())
						mPracticeModePanel.pause();
					else
						mPracticeModePanel.resume();
				}
			}
		});
		
		mSoundButton = (ImageButton)findViewById(R.id.SoundButton);
		// The initial sound state and icon come from a saved setting; clicks change only the
		// in-memory flag and the panel, and nothing here writes the setting back.
		mSoundOn = pref.getBoolean("PREF_KEY_PRACTICE_SOUND", true);
		if(mSoundOn)
			mSoundButton.setImageResource(R.drawable.ic_lock_silent_mode_off);
		else
			mSoundButton.setImageResource(R.drawable.ic_lock_silent_mode);
		mSoundButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSoundOn = !mSoundOn;
				if(mOldVersion)
					mPracticeModePanelOld.sound(mSoundOn);
				else
					mPracticeModePanel.sound(mSoundOn);
				if(mSoundOn)
					mSoundButton.setImageResource(R.drawable.ic_lock_silent_mode_off);
				else
					mSoundButton.setImageResource(R.drawable.ic_lock_silent_mode);
			}
		});
		
		mRecordButton = (ImageButton)findViewById(R.id.RecordButton);
		mRecordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stopping: the player buttons go back to the state that player mode implies,
				// recording stops, and the save dialog asks for a file name.
				if(mRecordOn) {
					mRecordButton.setImageResource(R.drawable.record_off);
					mPracticeToggleButton.setEnabled(true);
					mFileOpenButton.setEnabled(mPracticeOn);
					mStopButton.setEnabled(mPracticeOn);
					mPlayPauseButton.setEnabled(mPracticeOn);
					mSoundButton.setEnabled(mPracticeOn);
					mPlayerSettingButton.setEnabled(mPracticeOn);
					if(mOldVersion)
						mKeyboardContainerOld.mKeyboard.stopRecording();
					else
						mKeyboardContainer.mKeyboard.stopRecording();
					// The dialog is modeless, so mRecordOn becomes false right away, before the
					// user has named the file.
					showFileSaveDialog();
					mRecordOn = false;
				}
				else {
					// Starting: requires mounted external storage, otherwise a toast is shown and
					// nothing else changes.
					String extState = Environment.getExternalStorageState();		// SDカードが見えていること
					if(extState.equals(Environment.MEDIA_MOUNTED)) {
						boolean success;
						if(mOldVersion) {
							success = mKeyboardContainerOld.mKeyboard.startRecording();
						}
						else
							success = mKeyboardContainer.mKeyboard.startRecording();
						// Only a successful start locks the other buttons; if startRecording
						// returns false the UI is left as it was, with no message.
						if(success) {
							mRecordButton.setImageResource(R.drawable.record_on);
							mPracticeToggleButton.setEnabled(false);
							mFileOpenButton.setEnabled(false);
							mStopButton.setEnabled(false);
							mPlayPauseButton.setEnabled(false);
							mSoundButton.setEnabled(false);
							mPlayerSettingButton.setEnabled(false);
							Toast.makeText(Main.this, R.string.start_record, Toast.LENGTH_SHORT).show();
							mRecordOn = true;
						}
					}
					else
						Toast.makeText(Main.this, R.string.failed_to_access_SD, Toast.LENGTH_LONG).show();
					
				}
			}
		});
		
		mPlayerSettingButton = (ImageButton)findViewById(R.id.PlayerSettingButton);
		mPlayerSettingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPlayerSettingDialog();
			}
		});
		

		// mPracticeOn starts false, so the player buttons begin disabled to match the toggle logic
		// above.
		mFileOpenButton.setEnabled(false);
		mStopButton.setEnabled(false);
		mPlayPauseButton.setEnabled(false);
		mSoundButton.setEnabled(false);
		mPlayerSettingButton.setEnabled(false);
		mPracticeToggleButton.setFocusable(false);				// フォーカスが移らないようにする
		mFileOpenButton.setFocusable(false);
		mStopButton.setFocusable(false);
		mPlayPauseButton.setFocusable(false);
		mSoundButton.setFocusable(false);
		mPlayerSettingButton.setFocusable(false);
		mRecordButton.setFocusable(false);

		// The tone button only opens the tone list; picking a tone happens in the child-click
		// listener below.
		mToneButton = (Button)findViewById(R.id.ToneButton);
		mToneButton.setFocusable(false);
		mToneButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				if(mOldVersion) {
					// The list is not reopened while it is already showing or while the keyboard
					// is still loading a tone.
					if(mToneSelecting == false && !mKeyboardContainerOld.mKeyboard.isToneLoading()) {
						mToneColorSelectorFull.setVisibility(View.VISIBLE);
						mToneSelecting = true;
					}
				}
				else {
					if(mToneSelecting == false && !mKeyboardContainer.mKeyboard.isToneLoading()) {
						mToneColorSelectorFull.setVisibility(View.VISIBLE);
						mToneSelecting = true;
					}
				}
			}
		});
		mToneColorSelectorFull = new ToneColorSelectorFull(this, (ExpandableListView)findViewById(R.id.ToneSelectViewFull));		
		mToneColorSelectorFull.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {			
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// getPos turns the group and child position into the flat tone index used by the
				// keyboard and by getToneName.
				int pos = mToneColorSelectorFull.getPos(groupPosition, childPosition);			
				if(mOldVersion)
					mKeyboardContainerOld.mKeyboard.setToneFromFile(pos, false);
				else
					mKeyboardContainer.mKeyboard.setToneFromFile(pos, false);
				// The button label comes from the same index that was just loaded, so the shown
				// name matches the tone in use.
				mToneButton.setText(mToneColorSelectorFull.getToneName(pos));
				mToneColorSelectorFull.setVisibility(View.INVISIBLE);
				mToneSelecting = false;				
				return true;
			}
		});
	}
	
	@Override
	protected void onResume() {
		// The keyboard is reinitialised before preferences are reapplied, so loadPreferences
		// inside setFromPreferences acts on the fresh state.
		if(mOldVersion)
			mKeyboardContainerOld.mKeyboard.reinit();
		else
			mKeyboardContainer.mKeyboard.reinit();
		setFromPreferences();
		if(mOldVersion) {
			mToneButton.setText(mToneColorSelectorFull.getToneName(
					mKeyboardContainerOld.mKeyboard.getTone()));
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			// The scroll offset saved in onPause; 0 (the left edge) when nothing has been saved
			// yet.
			final int x = pref.getInt(PREF_KEY_SCROLL, 0);
			// The saved offset is restored only when it differs from the current one.
			if(x != mKeyboardContainerOld.getScrollX()) {
				// A zero-length do-nothing animation is used as a hook: scrollTo runs from
				// onAnimationEnd once the container animates, rather than directly inside
				// onResume.
				TranslateAnimation anim = new TranslateAnimation(0.f, 0.f, 0.f, 0.f);
				anim.setDuration(0);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}					
					public void onAnimationRepeat(Animation animation) {}					
					public void onAnimationEnd(Animation animation) {
						mKeyboardContainerOld.scrollTo(x, 0);
					}
				});
				mKeyboardContainerOld.startAnimation(anim);
			}
			else {
				// When the offsets already match and the two-level view is on, the scroll is
				// capped at keyboard width minus two display widths; for example a width of 6000
				// and a display width of 800 cap it at 4400, so an offset of 5000 moves back to
				// 4400.
				if(mKeyboardContainerOld.mTwoLevelView && mKeyboardContainerOld.getScrollX() 
						> mKeyboardContainerOld.mKeyboard.getWidth()-mKeyboardContainerOld.mKeyboard.mDisplayWidth*2) {
					TranslateAnimation anim = new TranslateAnimation(0.f, 0.f, 0.f, 0.f);
					anim.setDuration(0);
					anim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {}					
						public void onAnimationRepeat(Animation animation) {}					
						public void onAnimationEnd(Animation animation) {							
							mKeyboardContainerOld.scrollTo(mKeyboardContainerOld.mKeyboard.getWidth()-
								mKeyboardContainerOld.mKeyboard.mDisplayWidth*2, 0);
						}
					});
					mKeyboardContainerOld.startAnimation(anim);
				}			
			}
		}
		else {
			// Same restore-and-cap logic as above, applied to the multi-touch container.
			mToneButton.setText(mToneColorSelectorFull.getToneName(
					mKeyboardContainer.mKeyboard.getTone()));
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			final int x = pref.getInt(PREF_KEY_SCROLL, 0);
			if(x != mKeyboardContainer.getScrollX()) {
				TranslateAnimation anim = new TranslateAnimation(0.f, 0.f, 0.f, 0.f);
				anim.setDuration(0);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}					
					public void onAnimationRepeat(Animation animation) {}					
					public void onAnimationEnd(Animation animation) {
						mKeyboardContainer.scrollTo(x, 0);
					}
				});
				mKeyboardContainer.startAnimation(anim);
			}
			else {
				if(mKeyboardContainer.mTwoLevelView && mKeyboardContainer.getScrollX() 
						> mKeyboardContainer.mKeyboard.getWidth()-mKeyboardContainer.mKeyboard.mDisplayWidth*2) {
					TranslateAnimation anim = new TranslateAnimation(0.f, 0.f, 0.f, 0.f);
					anim.setDuration(0);
					anim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {}					
						public void onAnimationRepeat(Animation animation) {}					
						public void onAnimationEnd(Animation animation) {
							mKeyboardContainer.scrollTo(mKeyboardContainer.mKeyboard.getWidth()-
								mKeyboardContainer.mKeyboard.mDisplayWidth*2, 0);
						}
					});
					mKeyboardContainer.startAnimation(anim);
				}			
			}
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// The current scroll offset is saved with commit, so onResume can restore it even after
		// the process is restarted.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		if(mOldVersion)
			editor.putInt(PREF_KEY_SCROLL, mKeyboardContainerOld.getScrollX());
		else
			editor.putInt(PREF_KEY_SCROLL, mKeyboardContainer.getScrollX());
		editor.commit();
		
		// Player-mode UI is reset by hand here because stopPractice below does not touch the
		// buttons.
		if(mPracticeOn) {
			mPracticeOn = false;
			mFileOpenButton.setEnabled(mPracticeOn);
			mStopButton.setEnabled(mPracticeOn);
			mPlayPauseButton.setEnabled(mPracticeOn);
			mSoundButton.setEnabled(mPracticeOn);
			mPlayerSettingButton.setEnabled(mPracticeOn);
			mPracticeToggleButton.setImageResource(R.drawable.practice_off);
			mRecordButton.setEnabled(true);
		}

		// stopPractice and savePreferences run on every pause, whether or not player mode was on.
		if(mOldVersion) {
			mKeyboardContainerOld.mKeyboard.stopPractice();
			mKeyboardContainerOld.savePreferences();
			// The sound pool is released only when the activity is finishing, so a simple pause
			// keeps the loaded sounds for onResume.
			if(this.isFinishing()) {
				mKeyboardContainerOld.mKeyboard.releaseSoundPool();
			}
		}
		else {
			mKeyboardContainer.mKeyboard.stopPractice();
			mKeyboardContainer.savePreferences();
			if(this.isFinishing()) {
				mKeyboardContainer.mKeyboard.releaseSoundPool();
			}
		}
		
		super.onPause();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {	
		// While recording, the menu is refused by returning false and a toast explains why.
		boolean b = false;
		if(mRecordOn) {
			Toast.makeText(this, R.string.open_menu_in_recording, Toast.LENGTH_SHORT).show();
		}
		else
			b = super.onMenuOpened(featureId, menu);
		return b;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch(item.getItemId()) {
		case R.id.MenuSetting:
			intent = new Intent(this, SettingActivity.class);
			startActivityForResult(intent, REQUEST_SETTING);
			break;
		case R.id.MenuDelete:
			showFileDeleteDialog();
			break;
		case R.id.MenuHelp:
			String url;
			// Picks the localized help page by checking whether the jp string resource equals "t".
			if(getString(R.string.jp).equals("t"))
				url = "http://help.pianoapp.example/xPiano/help-ja.html#_home";
			else
				url = "http://help.pianoapp.example/xPiano/help.html#_home";
			intent = new Intent (Intent.ACTION_VIEW,Uri.parse(url));
			startActivity(intent);
			break;
		case R.id.MenuAbout:
			showAboutDialog();
			break;
		case R.id.MenuOtherApps:
			Uri uri = Uri.parse("market://search?q=pub:sample-publisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);		
			break;
		}
		// Every item, including unknown ids, is reported as handled.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_SETTING:
			// The settings screen may have changed fullscreen, keyboard options, the record folder
			// or key mappings, so they are all reapplied.
			setFromPreferences();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open tone list, then is swallowed while recording; otherwise it
		// falls through to super and leaves the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(mToneSelecting) {
				mToneColorSelectorFull.setVisibility(View.INVISIBLE);
				mToneSelecting = false;
				return true;
			}
			else if(mRecordOn) {
				Toast.makeText(this, R.string.back_key_while_recording, Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		// Mapped keys are checked only while the tone list is closed; while it is open they pass
		// straight to super.
		if(!mToneSelecting) {
			// The checks run in this order, so if two actions share a key code only the first one
			// fires.
			if(keyCode == mKeyCodeSelectTone) {
				if(!mToneSelecting)
					mToneButton.performClick();
				return true;
			}
			else if(keyCode == mKeyCodeSwitchPlayerMode) {
				// Each mapped key is consumed even when its button is disabled; pressing through
				// performClick keeps key and touch paths identical.
				if(mPracticeToggleButton.isEnabled())
					mPracticeToggleButton.performClick();
				return true;
			}
			else if(keyCode == mKeyCodeOpenFile) {
				if(mFileOpenButton.isEnabled())
					mFileOpenButton.performClick();
				return true;
			}
			else if(keyCode == mKeyCodeBackToStart) {
				if(mStopButton.isEnabled())
					mStopButton.performClick();
				return true;
			}
			else if(keyCode == mKeyCodePlayPause) {
				if(mPlayPauseButton.isEnabled())
					mPlayPauseButton.performClick();
				return true;
			}
			else if(keyCode == mKeyCodeOpenPlayerModeSetting) {
				if(mPlayerSettingButton.isEnabled())
					mPlayerSettingButton.performClick();
				return true;
			}
			else if(keyCode == mKeyCodePlayerModeSound) {
				if(mSoundButton.isEnabled())
					mSoundButton.performClick();
				return true;
			}
			else if(keyCode == mKeyCodeRecording) {
				// Unlike the other actions, a disabled record button produces a toast so the user
				// sees why nothing happened.
				if(mRecordButton.isEnabled())
					mRecordButton.performClick();
				else
					Toast.makeText(this, R.string.record_button_not_enabled, Toast.LENGTH_LONG).show();
				return true;
			}
			else if(keyCode == mKeyCodeToggleButtons) {
				// GONE rather than INVISIBLE, so the hidden menu bar gives its space back to the
				// layout.
				if(mTopMenu.getVisibility() == View.VISIBLE)
					mTopMenu.setVisibility(View.GONE);
				else
					mTopMenu.setVisibility(View.VISIBLE);
				return true;
			}			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Applies all user settings; called from onResume and after the settings activity returns.
	 */
	private void setFromPreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean b = pref.getBoolean(PREF_KEY_FULLSCREEN, true);
		if(b)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);		// フルスクリーン
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		if(mOldVersion)
			mKeyboardContainerOld.loadPreferences();
		else
			mKeyboardContainer.loadPreferences();
		
		
		// The record folder defaults to the app's standard file folder and is created, with any
		// parents, each time settings are applied.
		mRecordFolder = pref.getString(PREF_KEY_RECORD_FOLDER, XPianoFileProcessor.FOLDER);
		File file = new File(mRecordFolder);
		file.mkdirs();	// 存在しなければ

		// Re-read on each call, so a key mapping changed in settings takes effect without
		// restarting.
		mKeyCodeSelectTone = pref.getInt(PREF_KEY_KEYMAP_SELECT_TONE, -1);
		mKeyCodeSwitchPlayerMode = pref.getInt(PREF_KEY_KEYMAP_SWITCH_PLAYERMODE, -1);
		mKeyCodeOpenFile = pref.getInt(PREF_KEY_KEYMAP_OPEN_FILE, -1);
		mKeyCodeBackToStart = pref.getInt(PREF_KEY_KEYMAP_BACK_TO_START, -1);
		mKeyCodePlayPause = pref.getInt(PREF_KEY_KEYMAP_PLAY_PAUSE, -1);
		mKeyCodeOpenPlayerModeSetting = pref.getInt(PREF_KEY_KEYMAP_OPEN_PLAYERMODE_SETTING, -1);
		mKeyCodePlayerModeSound = pref.getInt(PREF_KEY_KEYMAP_PLAYERMODE_SOUND, -1);
		mKeyCodeRecording = pref.getInt(PREF_KEY_KEYMAP_RECORDING, -1);
		mKeyCodeToggleButtons = pref.getInt(PREF_KEY_KEYMAP_TOGGLE_BUTTONS, -1);
	}
	
	private void showAboutDialog()
	{
		// Built on first use and reused afterwards.
		if(mAboutDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.about_dialog_title);
			builder.setIcon(R.drawable.icon_piano);
			ScrollView scrollView = new ScrollView(this);
			TextView textView = new TextView(this);
			textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			textView.setTextColor(0xffdddddd);
			textView.setText(R.string.about_dialog_text);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Padding of 5 density-independent pixels converted to pixels; at density 2.0 each
			// side is 10 px.
			textView.setPadding((int)(5.f * metrics.density), (int)(5.f * metrics.density), 
					(int)(5.f * metrics.density), (int)(5.f * metrics.density));
			scrollView.addView(textView);
			builder.setView(scrollView);
			mAboutDialog = builder.create();
		}
		mAboutDialog.show();
	}
	
	
	
	private void showFileOpenDialog()
	{
		// mkdir creates only the last folder level, unlike the mkdirs used for the record folder.
		File sd = new File(XPianoFileProcessor.FOLDER);
		if(!sd.exists())
			sd.mkdir();			

		// The dialog and its listener are created once; later calls only show it again.
		if(mFileOpenDialog == null) {
			mFileOpenDialog = new FileOpenDialog(this);
			mFileOpenDialog.setOnFileOpenDialogListener(new FileOpenDialog.onFileOpenDialogListener()
			{
				public void onFileSelected(File file)
				{
					// Loads the chosen file into the keyboard's processor, then has the player
					// panel reload from it; the panel exists because the open button is enabled
					// only in player mode.
					if(mOldVersion) {
						mKeyboardContainerOld.mKeyboard.mXPianoFileProcessor.load(file);
						mPracticeModePanelOld.load();
						mKeyboardContainerOld.mKeyboard.invalidate();					
					}
					else {
						mKeyboardContainer.mKeyboard.mXPianoFileProcessor.load(file);
						mPracticeModePanel.load();
						mKeyboardContainer.mKeyboard.invalidate();
					}
				}
			});
		}
		// Opened with null here, while the delete dialog passes the standard folder explicitly.
		mFileOpenDialog.show(null);
	}
	
	
	private void showFileSaveDialog()
	{
		if(mFileSaveDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.file_save_title);
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			final EditText text = new EditText(this);
			text.setSingleLine();
			text.setHint(getResources().getString(R.string.file_save_hint));
			final CheckBox check = new CheckBox(this);
			check.setText(R.string.file_save_midi_check);
			ll.addView(text);
			ll.addView(check);
			builder.setView(ll);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Double-checks that the positive button was pressed, since this listener is
					// registered only on it.
					if(which==DialogInterface.BUTTON_POSITIVE) {
						String filename = text.getText().toString();
						// Trims, then turns each of * " ? : < > into a space; for example "a:b?"
						// becomes "a b " with a trailing space.
						filename = filename.trim().replace("*", " ").replace("\"", " ")
								.replace("?", " ").replace(":", " ").replace("<", " ").replace(">", " ");
						
						if(mOldVersion) {
							// The recording is saved first, then optionally exported as MIDI with
							// the current tone, then read back from disk so the player works on
							// the saved version.
							mKeyboardContainerOld.mKeyboard.mXPianoFileProcessor.save(mRecordFolder, filename);
							if(check.isChecked()) {
								mKeyboardContainerOld.mKeyboard.mXPianoFileProcessor.exportMIDI(mRecordFolder, filename, mKeyboardContainerOld.mKeyboard.getTone());
							}
							mKeyboardContainerOld.mKeyboard.mXPianoFileProcessor.load(mRecordFolder, filename);
							// A new practice panel replaces the old one, so the field and the
							// play/pause button binding must be refreshed before load.
							mKeyboardContainerOld.mKeyboard.createPracticePanel();
							mPracticeModePanelOld = mKeyboardContainerOld.mKeyboard.mPracticeModePanel;
							mPracticeModePanelOld.setPlayPauseButton(mPlayPauseButton);
							mPracticeModePanelOld.load();
						}
						else {
							mKeyboardContainer.mKeyboard.mXPianoFileProcessor.save(mRecordFolder, filename);
							if(check.isChecked()) {
								mKeyboardContainer.mKeyboard.mXPianoFileProcessor.exportMIDI(mRecordFolder, filename, mKeyboardContainer.mKeyboard.getTone());
							}
							mKeyboardContainer.mKeyboard.mXPianoFileProcessor.load(mRecordFolder, filename);
							mKeyboardContainer.mKeyboard.createPracticePanel();
							mPracticeModePanel = mKeyboardContainer.mKeyboard.mPracticeModePanel;
							mPracticeModePanel.setPlayPauseButton(mPlayPauseButton);
							mPracticeModePanel.load();
						}
						// The file_save_success format receives the cleaned file name.
						String msg = String.format(getResources().getString(R.string.file_save_success), filename);
						Toast.makeText(Main.this, msg, Toast.LENGTH_LONG).show();					
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			mFileSaveDialog = builder.create();
		}
		mFileSaveDialog.show();
	}

	
	// ファイル削除ダイアログ
	public void showFileDeleteDialog()
	{
		// Same folder check as the open dialog; the list is then shown from that folder.
		File sd = new File(XPianoFileProcessor.FOLDER);
		if(!sd.exists())
			sd.mkdir();			
		if(mFileDeleteDialog == null) {
			mFileDeleteDialog = new FileOpenDialog(this);
			mFileDeleteDialog.setOnFileOpenDialogListener(new FileOpenDialog.onFileOpenDialogListener()
			{
				public void onFileSelected(File file)
				{					
					mDeleteFile = file;
					mDeleteFileName = XPianoFileProcessor.stripExtension(mDeleteFile.getName());
					// The confirm dialog is built once; it reads mDeleteFile and mDeleteFileName
					// at click time, so it always uses the latest selection.
					if(mFileDeleteConfirmDialog == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
						builder.setTitle(R.string.menu_delete);
						builder.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int w) {
										// Only if the chosen file is deleted is a same-named .mid
										// in the same folder also removed; the result of that
										// second delete is ignored.
										if(mDeleteFile.delete()) {
											String msg = String.format(getString(R.string.file_delete_success), mDeleteFileName);
											Toast.makeText(Main.this, msg, Toast.LENGTH_SHORT).show();
											mDeleteFile = new File(mDeleteFile.getParent() + "/" + mDeleteFileName + ".mid");
											mDeleteFile.delete();
										}
										else 
											Toast.makeText(Main.this, getString(R.string.failed_to_access_SD), Toast.LENGTH_SHORT).show();
									}
								});
						builder.setNegativeButton(android.R.string.cancel, null);
						mFileDeleteConfirmDialog = builder.create();
					}
					// The message is set on every selection because the dialog object is reused.
					String msg = String.format(getResources().getString(R.string.file_delete_confirm), 
							mDeleteFileName);			
					mFileDeleteConfirmDialog.setMessage(msg);
					mFileDeleteConfirmDialog.show();
				}
			});
		}
		mFileDeleteDialog.show(XPianoFileProcessor.FOLDER);
	}
	
	
	// プレイヤーモードの設定
	void showPlayerSettingDialog()
	{
		// Built once, so the speed text, slider position and wait checkbox reflect the panel's
		// values at first creation only.
		if(mPlayerSettingDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.player_setting);
			ScrollView view = (ScrollView)View.inflate(this, R.layout.player_setting, null);
			mPlaySpeedTextView = (TextView)view.findViewById(R.id.PlaySpeedText);
			final String speed_prefix = getString(R.string.play_speed);
			if(mOldVersion)
				mPlaySpeedTextView.setText(speed_prefix + " x " + 
					String.format("%.2f", mPracticeModePanelOld.mSpeed));
			else
				mPlaySpeedTextView.setText(speed_prefix + " x " + 
					String.format("%.2f", mPracticeModePanel.mSpeed));
			mPlaySpeedSeekBar = (SeekBar)view.findViewById(R.id.PlaySpeedSeekBar);
			// Progress 0..100 maps to speed (progress + 50) / 100, which is 0.5 to 1.5.
			mPlaySpeedSeekBar.setMax(100);
			mPlaySpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {					
				public void onStopTrackingTouch(SeekBar seekBar) {}					
				public void onStartTrackingTouch(SeekBar seekBar) {}					
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The label tracks the slider live; for example progress 75 shows x 1.25.
					mPlaySpeedTextView.setText(speed_prefix + " x " +
						String.format("%.2f", (float)((progress + 50) / 100.)));
				}
			});
			
			if(mOldVersion)
				mPlaySpeedSeekBar.setProgress((int)(mPracticeModePanelOld.mSpeed * 100 - 50));
			else
				mPlaySpeedSeekBar.setProgress((int)(mPracticeModePanel.mSpeed * 100 - 50));

			mPlaySpeedDefaultButton = (Button)view.findViewById(R.id.PlaySpeedDefaultButton);
			mPlaySpeedDefaultButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Progress 50 is speed 1.00.
					mPlaySpeedSeekBar.setProgress(50);
				}
			});
			
			mWaitPlayerTouchCheckbox = (CheckBox)view.findViewById(R.id.PlayWaitCheck);
			if(mOldVersion)
				mWaitPlayerTouchCheckbox.setChecked(mPracticeModePanelOld.mWait);
			else
				mWaitPlayerTouchCheckbox.setChecked(mPracticeModePanel.mWait);
			
			builder.setView(view);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(mOldVersion) {
						// Playback is stopped before the new speed and wait flag are applied, so
						// they take effect from a clean start.
						mPracticeModePanelOld.stop();
						mPracticeModePanelOld.setSpeed((mPlaySpeedSeekBar.getProgress() + 50) / 100.f);
						mPracticeModePanelOld.mWait = mWaitPlayerTouchCheckbox.isChecked();
						mKeyboardContainerOld.mKeyboard.invalidate();
					}
					else {
						mPracticeModePanel.stop();
						mPracticeModePanel.setSpeed((mPlaySpeedSeekBar.getProgress() + 50) / 100.f);
						mPracticeModePanel.mWait = mWaitPlayerTouchCheckbox.isChecked();
						mKeyboardContainer.mKeyboard.invalidate();
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			mPlayerSettingDialog = builder.create();
		}
		mPlayerSettingDialog.show();
	}
	
	private boolean copySamplesToSD() {	// 時間とか気にしない
		try {
			// Samples go into a subfolder of the standard file folder named by the samples string
			// resource.
			String folder_path = XPianoFileProcessor.FOLDER + "/" + getString(R.string.samples);
			File folder = new File(folder_path);
			if(folder.exists() || folder.mkdirs()) {
				String names[] = getResources().getStringArray(R.array.sample_file_names);
				// Any exception in the loop aborts the copy and returns false, so files already
				// written stay and the copy runs again next launch.
				for(int i = 0, num = names.length; i < num; i++) {
					// Assumes the sample raw resources have consecutive ids starting at this one,
					// in the same order as the names array.
					int r = R.raw.tune1_twinkle;		// 最初のサンプルのrawリソース、以降連番
					InputStream is = getResources().openRawResource(r + i);
					InputStreamReader in = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(in);
					// Each sample is written as its name from the array plus ".xpiano.txt".
					FileWriter writer = new FileWriter(new File(folder.getAbsolutePath() + "/" + names[i] + ".xpiano.txt"));
					// Copies line by line and ends each line with "\n", so any original line
					// endings become "\n".
					while(true) {
						String line = br.readLine();
						if(line == null)
							break;
						writer.write(line);
						writer.write("\n");
					}
					writer.flush();
					writer.close();
					br.close();
					in.close();
					is.close();
				}
			}
			else
				return false;
		}
		catch(Exception e) {
			// Any failure, including missing storage, is reported only as false to onCreate.
			return false;
		}
		
		return true;
	}
}
