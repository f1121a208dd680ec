package com.dormevex.common;

import android.view.KeyEvent;

import com.dormevex.engine.EmuEngine;

/**
 * Hardware keys (d-pad, gamepad buttons) held on pad 1.
 */
public class KeyPad
{
	/** A turbo button is on for this many frames, then off for as many. */
	private static final int TURBO_FRAMES = 4;

	private static final int KEY_MAP[][] = {
		{ KeyEvent.KEYCODE_DPAD_UP, EmuEngine.EMU_PAD1_BUTTON_PRESS_UP },
		{ KeyEvent.KEYCODE_DPAD_DOWN, EmuEngine.EMU_PAD1_BUTTON_PRESS_DOWN },
		{ KeyEvent.KEYCODE_DPAD_LEFT, EmuEngine.EMU_PAD1_BUTTON_PRESS_LEFT },
		{ KeyEvent.KEYCODE_DPAD_RIGHT, EmuEngine.EMU_PAD1_BUTTON_PRESS_RIGHT },
		{ KeyEvent.KEYCODE_BUTTON_A, EmuEngine.EMU_PAD1_BUTTON_PRESS_A },
		{ KeyEvent.KEYCODE_BUTTON_B, EmuEngine.EMU_PAD1_BUTTON_PRESS_B },
		{ KeyEvent.KEYCODE_BUTTON_X, EmuEngine.EMU_PAD1_BUTTON_PRESS_X },
		{ KeyEvent.KEYCODE_BUTTON_Y, EmuEngine.EMU_PAD1_BUTTON_PRESS_Y },
		{ KeyEvent.KEYCODE_BUTTON_L1, EmuEngine.EMU_PAD1_BUTTON_PRESS_L },
		{ KeyEvent.KEYCODE_BUTTON_R1, EmuEngine.EMU_PAD1_BUTTON_PRESS_R },
		{ KeyEvent.KEYCODE_BUTTON_START, EmuEngine.EMU_PAD1_BUTTON_PRESS_START },
		{ KeyEvent.KEYCODE_BUTTON_SELECT, EmuEngine.EMU_PAD1_BUTTON_PRESS_SELECT },
	};

	// Written on the UI thread, read on the emulation thread.
	private volatile int mKeyState = 0;
	private volatile int mTurboMask = 0;
	/**
	 * Touched only on the emulation thread.
	 */
	private int mTurboCount = 0;

	private static int getKeyBit(int keyCode)
	{
		for( int i = 0; i < KEY_MAP.length; i++ ){
			if( KEY_MAP[i][0] == keyCode ){
				return KEY_MAP[i][1];
			}
		}
		// Zero leaves the state untouched in onKeyDown and onKeyUp, and tells them the key is not
		// a pad button.
		return 0;
	}

	/**
	 * Returns false for a key that is no pad button, so the activity still handles it (Back).
	 */
	public boolean onKeyDown(int keyCode)
	{
		final int bit = getKeyBit(keyCode);
		// A key repeat sets the same bit again and changes nothing. Only the UI thread may write
		// mKeyState, since this read and write is not atomic.
		mKeyState |= bit;
		return bit != 0;
	}

	public boolean onKeyUp(int keyCode)
	{
		final int bit = getKeyBit(keyCode);
		mKeyState &= ~bit;
		return bit != 0;
	}

	public void setTurbo(int turboMask)
	{
		mTurboMask = turboMask;
	}

	/**
	 * Called once a frame on the emulation thread, which is what makes turbo buttons pulse.
	 */
	public int getKeyState()
	{
		return applyTurbo(mKeyState, mTurboMask, mTurboCount++);
	}

	/**
	 * Held buttons in turboMask are let go during every other run of TURBO_FRAMES frames.
	 */
	static int applyTurbo(int keyState, int turboMask, int frame)
	{
		// With TURBO_FRAMES at 4, frames 0 to 3 keep the button, 4 to 7 let it go and 8 to 11 keep
		// it again.
		if( (frame / TURBO_FRAMES) % 2 != 0 ){
			keyState &= ~turboMask;
		}
		return keyState;
	}
}
