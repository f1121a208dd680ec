/*
 * Keeps one open ROM's life around a worker thread that onResume creates and onPause stops and
 * joins, saving the auto-save state only once it has ended. Pausing is a handshake of two volatile
 * flags: the UI writes mPauseRequest, and the thread copies it into mPaused at the start of each
 * frame. Each frame ORs the touch pad and key states, lets the engine fill a shared direct frame
 * buffer and a sound buffer, then hands them to EmuView and the AudioTrack. The state and cheat
 * screens are launched for a result, and their answers are applied in onActivityResult.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.dormevex.engine.EmuEngine;

import fr.gartavel.controlergamesset.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Runs the ROM named by the intent's data on an emulation thread, draws its frames in an EmuView,
 * plays its sound and feeds it the on-screen pad and the hardware keys. The thread runs while the
 * activity is resumed, and stays paused while the window has no focus.
 */
public class EmuActivity extends Activity
{
	// Request code of activity
	private static final int REQUEST_SAVE_STATE = 1;
	private static final int REQUEST_LOAD_STATE = 2;
	private static final int REQUEST_CHEAT = 3;

	private static final int HANDLER_ID_EMULATION_END = 20000;

	private static final float FAST_FORWARD_SPEED = 3.0f;

	protected int mTurboKeyState = 0;
	protected boolean mHideVPad = false;
	protected boolean mToggleLR = false;
	protected boolean mPad2Enabled = false;
	protected boolean mEnableCheat = true;
	protected boolean mSaveAutoState = false;
	/** The pause state the emulation thread has taken on. */
	protected volatile boolean mPaused = true;
	/** The pause state the UI asks for. */
	private volatile boolean mPauseRequest = true;

	protected Handler mHandler = null;
	protected EmuView mView = null;
	protected KeyPad mKeyPad = null;
	protected FrameSkipHelper mFrameSkipHelper = null;
	protected Cheat mCheat = null;

	private boolean mOpened = false;
	private boolean mFastForward = false;
	private Thread mEmuThread = null;
	private volatile boolean mEmuThreadStop = false;
	private ByteBuffer mFrameBuffer = null;
	private byte mSoundBuffer[] = null;
	private int mSamplesPerFrame = 0;
	private AudioTrack mAudioTrack = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		EmuEngine.loadLib(this);

		// Bound to the main looper, so messages the emulation thread sends run on the UI thread.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				onHandleMessage(msg);
			}
		};
		createControls();
		setContentView(mView);
		loadPreferences();

		Uri uri = getIntent().getData();
		// On failure mOpened stays false, so onResume starts no thread and onDestroy closes
		// nothing.
		if( uri == null || uri.getPath() == null || !EmuEngine.openROM(this, uri.getPath(), null) ){
			Toast.makeText(this, R.string.msg_rom_open_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		mOpened = true;

		// The auto-save of the last run becomes the Startup state.
		final String romPath = EmuEngine.getROMFullPath();
		File autoState = new File(SaveFileName.getAutoSaveStatePath(romPath));
		// Only the state file decides the rename; the picture is moved beside it and a failed
		// rename is ignored.
		if( autoState.exists() ){
			autoState.renameTo(new File(SaveFileName.getPrevAutoSaveStatePath(romPath)));
			new File(SaveFileName.getAutoSaveBitmapPath(romPath)).renameTo(new File(SaveFileName.getPrevAutoSaveBitmapPath(romPath)));
		}
		// Set only after the ROM opened; a failing frame clears it again so onPause writes
		// nothing.
		mSaveAutoState = true;

		mCheat.init(romPath, mEnableCheat);
		mFrameSkipHelper = new FrameSkipHelper(EmuEngine.getFrameRate());

		// Sound
		final int sampleRate = EmuEngine.getSoundSampleRate();
		// Truncated, e.g. a rate of 32000 at 60 frames a second gives 533 samples a frame.
		mSamplesPerFrame = (int)(sampleRate / EmuEngine.getFrameRate());
		mSoundBuffer = new byte[EmuEngine.getSoundBufferLength()];
		final int channel = (EmuEngine.getSoundChannels() == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		// Bytes: the platform minimum, raised to hold two engine sound buffers if that is larger.
		final int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT), mSoundBuffer.length * 2);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		EmuEngine.setSoundEnabled(true);
		mAudioTrack.play();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if( mOpened ){
			// onPause left this true; the new thread would otherwise leave as soon as it is
			// synced.
			mEmuThreadStop = false;
			// A new Thread each resume, as a finished thread cannot be started again.
			mEmuThread = new Thread(new Runnable() {
				public void run()
				{
					onEmuThreadStart();
					// A stop waits until the thread has taken on the pause, so a peer hears of it.
					while( !mEmuThreadStop || !isSyncedThreadState() ){
						if( !emulateFrame() ){
							// A game that failed leaves no auto-save behind.
							mSaveAutoState = false;
							// finish must run on the UI thread, so the end goes through mHandler.
							mHandler.sendEmptyMessage(HANDLER_ID_EMULATION_END);
							// Leaves at once, without the stop-and-sync wait.
							break;
						}
					}
				}
			});
			mEmuThread.start();
		}
	}

	@Override
	public void onPause()
	{
		// Asked for before the stop, so the thread ends holding the pause; with both flags false
		// it would count as synced and leave without pausing.
		pauseEmulation();
		if( mEmuThread != null ){
			mEmuThreadStop = true;
			try {
				// After the join no frame runs, so the state saved below is stable.
				mEmuThread.join();
			}
			catch( InterruptedException e ){
			}
			mEmuThread = null;
		}
		saveAutoState();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Writes the cheat list, closes the ROM and frees the track only once, and only if the ROM
		// opened.
		if( mOpened ){
			mCheat.uninit(true);
			EmuEngine.closeROM();
			mAudioTrack.release();
			mOpened = false;
		}
		destroyControls();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if( hasFocus ){
			// The thread takes this on at its next frame; as mPauseRequest starts true, nothing
			// runs before the window first has focus.
			mPauseRequest = false;
		}else{
			pauseEmulation();
		}
	}

	protected void createControls()
	{
		// Two bytes a pixel for RGB565, e.g. 256 by 224 gives 114688 bytes; direct so the engine's
		// native code can write into it.
		mFrameBuffer = ByteBuffer.allocateDirect(EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_DEF)
				* EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_DEF) * 2);
		mFrameBuffer.order(ByteOrder.nativeOrder());
		mView = new EmuView(this, mFrameBuffer);
		mKeyPad = new KeyPad();
		mCheat = new Cheat();
	}

	protected void destroyControls()
	{
		mView = null;
		mKeyPad = null;
		mCheat = null;
	}

	protected void onHandleMessage(Message msg)
	{
		if( msg.what == HANDLER_ID_EMULATION_END ){
			finish();
		}
	}

	protected void loadPreferences()
	{
		setRequestedOrientation(EmuPreferences.getInt(this, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
	}

	public static void setDefaultPreferences(Context context)
	{
		EmuPreferences.setDefInt(context, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}


	//-- Emulation thread

	protected void pauseEmulation()
	{
		mPauseRequest = true;
	}

	/**
	 * On the emulation thread: takes on the pause state the UI asked for. True when it changed.
	 */
	protected boolean syncThreadState()
	{
		// Read once, so the compare and the copy use the same value while the UI may change it.
		final boolean request = mPauseRequest;
		if( mPaused != request ){
			mPaused = request;
			return true;
		}
		return false;
	}

	protected boolean isSyncedThreadState()
	{
		return mPaused == mPauseRequest;
	}

	public void onEmuThreadStart()
	{
		EmuEngine.setEmulationThread();
	}

	/**
	 * One frame, or a short wait while paused. False ends emulation.
	 */
	public boolean emulateFrame()
	{
		boolean result = true;
		// Done before anything else, so a pause asked for takes effect before another frame runs.
		syncThreadState();
		if( mPaused ){
			// A short sleep instead of spinning while paused.
			mFrameSkipHelper.sleep(10);
		}else{
			mFrameSkipHelper.notifyStartFrame();
			// Each getKeyState advances its own turbo counter, so each is called exactly once a
			// frame.
			int ret = doFrame(mView.getKeyState() | mKeyPad.getKeyState());
			mFrameSkipHelper.notifyEndFrame(ret);
			// A negative engine result ends the emulation loop.
			result = ret >= 0;
		}
		return result;
	}

	protected int doFrame(int keyState)
	{
		int ret = EmuEngine.doFrameDirect(keyState, mFrameBuffer, mSoundBuffer, mSamplesPerFrame);
		if( ret >= 0 ){
			if( (ret & EmuEngine.EMU_FRAME_UPDATE_GRAPHIC) != 0 ){
				// Copies the buffer into EmuView's bitmap now, before the next frame writes over
				// it.
				mView.requestDrawFrame();
			}
			if( (ret & EmuEngine.EMU_FRAME_UPDATE_SOUND) != 0 ){
				// Writes only the bytes the engine produced this frame, not the whole buffer.
				mAudioTrack.write(mSoundBuffer, 0, EmuEngine.getSoundLastWrittenSize());
			}
		}
		return ret;
	}


	//-- Controls

	protected void setVPadEnabled(boolean enabled)
	{
		mView.setVPadEnabled(enabled);
	}

	protected void setTurbo(int turboKeyState)
	{
		mView.setTurbo(turboKeyState);
		// Both sources get the same mask, but each counts frames on its own.
		mKeyPad.setTurbo(turboKeyState);
	}

	protected void showControllerDlg()
	{
	}

	public void setSpeed(float speed)
	{
		mFrameSkipHelper.setSpeed(speed);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Keys that are no pad button fall through to the activity, so Back still works.
		return mKeyPad.onKeyDown(keyCode) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mKeyPad.onKeyUp(keyCode) || super.onKeyUp(keyCode, event);
	}


	//-- Menu

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch( item.getItemId() ){
		case R.id.menu_main_savestate:
		case R.id.menu_main_loadstate:
			Intent stateIntent = new Intent(this, StateListActivity.class);
			// One list screen serves both; the extra and the request code tell save from load.
			stateIntent.putExtra(StateListActivity.INTENT_SAVE, item.getItemId() == R.id.menu_main_savestate);
			stateIntent.putExtra(StateListActivity.INTENT_SAVEPATH, EmuEngine.getROMFullPath());
			startActivityForResult(stateIntent, item.getItemId() == R.id.menu_main_savestate ? REQUEST_SAVE_STATE : REQUEST_LOAD_STATE);
			return true;
		case R.id.menu_main_reset:
			resetEmulation();
			return true;
		case R.id.menu_main_controller:
			showControllerDlg();
			return true;
		case R.id.menu_main_fastforward:
			mFastForward = !mFastForward;
			// Toggles between three times and normal speed; FrameSkipHelper reads it on the
			// emulation thread.
			setSpeed(mFastForward ? FAST_FORWARD_SPEED : 1.0f);
			return true;
		case R.id.menu_main_cheat:
			Intent cheatIntent = new Intent(this, CheatListActivity.class);
			cheatIntent.putExtra(CheatListActivity.INTENT_ROMPATH, EmuEngine.getROMFullPath());
			startActivityForResult(cheatIntent, REQUEST_CHEAT);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Results come back before onResume, while the emulation thread is stopped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch( requestCode ){
		case REQUEST_SAVE_STATE:
			if( resultCode == RESULT_OK ){
				// A missing id reads as STATEID_ERROR.
				onSaveState(data.getStringExtra(StateListActivity.INTENT_STATENAME), data.getIntExtra(StateListActivity.INTENT_STATEID, StateListActivity.STATEID_ERROR));
			}
			break;
		case REQUEST_LOAD_STATE:
			if( resultCode == RESULT_OK ){
				onLoadState(data.getStringExtra(StateListActivity.INTENT_STATENAME), data.getIntExtra(StateListActivity.INTENT_STATEID, StateListActivity.STATEID_ERROR));
			}
			break;
		case REQUEST_CHEAT:
			// Handled whatever the result code, as leaving the cheat screen always writes its
			// list.
			onCheatListActivityResult(resultCode, data);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}


	//-- States

	protected void resetEmulation()
	{
		EmuEngine.reset();
	}

	/**
	 * Saves the running state and, beside it, a PNG of its picture.
	 */
	private boolean saveState(String statePath, String bitmapPath)
	{
		// Only the engine save decides the result; a picture that fails to write still returns
		// true.
		if( !EmuEngine.saveState(statePath) ){
			return false;
		}
		// Full default size, which BitmapUtil.getCroppedBitmap cuts to the current picture size.
		Bitmap bmp = Bitmap.createBitmap(EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_DEF),
				EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_DEF), Bitmap.Config.RGB_565);
		try {
			if( EmuEngine.getStateBitmap(statePath, bmp) ){
				FileOutputStream out = new FileOutputStream(bitmapPath);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
		}
		catch( IOException e ){
		}
		bmp.recycle();
		return true;
	}

	private void onSaveState(String stateName, int id)
	{
		final String romPath = EmuEngine.getROMFullPath();
		if( saveState(SaveFileName.getSaveStatePath(romPath, id), SaveFileName.getSaveStateBitmapPath(romPath, id)) ){
			Toast.makeText(this, getString(R.string.msg_state_saved, stateName), Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, R.string.msg_state_save_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Loads a slot, the Startup state or the Undo state. The running state is kept as Undo
	 * first, unless Undo itself is loaded.
	 */
	protected boolean onLoadState(String stateName, int id)
	{
		final String romPath = EmuEngine.getROMFullPath();
		final String undoPath = SaveFileName.getUndoSaveStatePath(this, romPath);
		String path;
		switch( id ){
		case StateListActivity.STATEID_PREV:
			// The auto-save onCreate renamed, i.e. where the last run stopped.
			path = SaveFileName.getPrevAutoSaveStatePath(romPath);
			break;
		case StateListActivity.STATEID_UNDO:
			path = undoPath;
			break;
		default:
			path = SaveFileName.getSaveStatePath(romPath, id);
			break;
		}
		// Skipped for Undo, which would otherwise be overwritten by the running state before being
		// read; a failed undo save does not stop the load.
		if( id != StateListActivity.STATEID_UNDO ){
			saveState(undoPath, SaveFileName.getUndoSaveStateBitmapPath(this, romPath));
		}

		final boolean result = EmuEngine.loadState(path);
		if( result ){
			Toast.makeText(this, getString(R.string.msg_state_loaded, stateName), Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, R.string.msg_state_load_failed, Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	/**
	 * Writes the auto-save state, only while mSaveAutoState is set.
	 */
	protected void saveAutoState()
	{
		// False before the ROM opens and after a failed frame.
		if( mSaveAutoState ){
			final String romPath = EmuEngine.getROMFullPath();
			saveState(SaveFileName.getAutoSaveStatePath(romPath), SaveFileName.getAutoSaveBitmapPath(romPath));
		}
	}

	protected boolean loadAutoState()
	{
		return EmuEngine.loadState(SaveFileName.getAutoSaveStatePath(EmuEngine.getROMFullPath()));
	}


	//-- Cheats

	/**
	 * The cheat list screen has written the list: it is read again and applied.
	 */
	protected void onCheatListActivityResult(int resultCode, Intent data)
	{
		// Clears without writing, so the file the cheat screen just wrote is not overwritten by
		// the old list held here; it also nulls mPath, so resetCheat's save writes nothing.
		mCheat.uninit(false);
		resetCheat();
	}

	protected void resetCheat()
	{
		// Writes the current list, then reads it back and, with mEnableCheat, puts the ticked
		// codes on the engine.
		mCheat.uninit(true);
		mCheat.init(EmuEngine.getROMFullPath(), mEnableCheat);
	}
}
