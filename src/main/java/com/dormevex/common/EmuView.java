package com.dormevex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.dormevex.engine.EmuEngine;

import java.nio.ByteBuffer;

/**
 * The game screen: the engine's picture scaled to fit, with the on-screen pad drawn over it.
 * Pad 1 takes the lower half of the view; the second pad, when enabled, the upper half.
 */
public class EmuView extends View
{
	/** Pad 2's bit of a button is pad 1's bit moved up this far. */
	private static final int PAD2_SHIFT = 12;
	/**
	 * Pad 2's L and R are named directly here, so they must be pad 1's bits moved up by
	 * PAD2_SHIFT, or the latch would miss pad 2.
	 */
	private static final int LR_MASK = (EmuEngine.EMU_PAD1_BUTTON_PRESS_L | EmuEngine.EMU_PAD1_BUTTON_PRESS_R
			| EmuEngine.EMU_PAD2_BUTTON_PRESS_L | EmuEngine.EMU_PAD2_BUTTON_PRESS_R);

	private static final int COLOR_PAD1 = 0x90e0e0e0;
	private static final int COLOR_PAD2 = 0x9080c0ff;
	private static final int COLOR_PRESSED = 0xe0ffb000;
	private static final int COLOR_LABEL = Color.BLACK;

	// Buttons of one pad: left, top, right, bottom as parts of the pad's area.
	private static final float BUTTON_RECT[][] = {
		{ 0.00f, 0.00f, 0.24f, 0.16f },
		{ 0.76f, 0.00f, 1.00f, 0.16f },
		{ 0.11f, 0.26f, 0.23f, 0.46f },
		{ 0.11f, 0.74f, 0.23f, 0.94f },
		{ 0.00f, 0.50f, 0.11f, 0.70f },
		{ 0.23f, 0.50f, 0.34f, 0.70f },
		{ 0.77f, 0.26f, 0.89f, 0.46f },
		{ 0.77f, 0.74f, 0.89f, 0.94f },
		{ 0.66f, 0.50f, 0.77f, 0.70f },
		{ 0.89f, 0.50f, 1.00f, 0.70f },
		{ 0.37f, 0.80f, 0.49f, 0.94f },
		{ 0.51f, 0.80f, 0.63f, 0.94f },
	};
	/**
	 * BUTTON_RECT, BUTTON_BIT and BUTTON_LABEL are matched by index, so keep all three in the same
	 * order.
	 */
	private static final int BUTTON_BIT[] = {
		EmuEngine.EMU_PAD1_BUTTON_PRESS_L, EmuEngine.EMU_PAD1_BUTTON_PRESS_R,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_UP, EmuEngine.EMU_PAD1_BUTTON_PRESS_DOWN,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_LEFT, EmuEngine.EMU_PAD1_BUTTON_PRESS_RIGHT,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_X, EmuEngine.EMU_PAD1_BUTTON_PRESS_B,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_Y, EmuEngine.EMU_PAD1_BUTTON_PRESS_A,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_SELECT, EmuEngine.EMU_PAD1_BUTTON_PRESS_START,
	};
	private static final String BUTTON_LABEL[] = {
		"L", "R", "^", "v", "<", ">", "X", "B", "Y", "A", "SELECT", "START",
	};

	private final ByteBuffer mFrameBuffer;
	private final Bitmap mFrame;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect mSrcRect = new Rect();
	private final RectF mRect = new RectF();

	private volatile boolean mVPadEnabled = true;
	private volatile boolean mToggleLR = false;
	private volatile boolean mPad2Enabled = false;
	// Buttons under a finger, and L and R latched by a tap while toggling is on.
	private volatile int mTouchState = 0;
	private volatile int mLatchState = 0;
	private volatile int mTurboMask = 0;
	/**
	 * Touched only on the emulation thread.
	 */
	private int mTurboCount = 0;

	/**
	 * frameBuffer is where the engine writes its RGB565 frames, of its default bitmap size.
	 */
	public EmuView(Context context, ByteBuffer frameBuffer)
	{
		super(context);
		mFrameBuffer = frameBuffer;
		mFrame = Bitmap.createBitmap(EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_DEF),
				EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_DEF), Bitmap.Config.RGB_565);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setFakeBoldText(true);
	}

	public void setVPadEnabled(boolean enabled)
	{
		mVPadEnabled = enabled;
		// Clears held and latched buttons, so none stays pressed once the pad is off.
		mTouchState = 0;
		mLatchState = 0;
		postInvalidate();
	}

	public void setEnableToggleLR(boolean enabled)
	{
		mToggleLR = enabled;
		mLatchState = 0;
		postInvalidate();
	}

	public void setPad2Enabled(boolean enabled)
	{
		mPad2Enabled = enabled;
		mTouchState = 0;
		mLatchState = 0;
		postInvalidate();
	}

	public void setTurbo(int turboMask)
	{
		mTurboMask = turboMask;
	}

	/**
	 * Called on the emulation thread once a frame, like KeyPad.getKeyState.
	 */
	public int getKeyState()
	{
		if( !mVPadEnabled ){
			return 0;
		}
		// This count stands still while the pad is off, unlike KeyPad's, so the two turbo pulses
		// need not be in step.
		return KeyPad.applyTurbo(mTouchState | mLatchState, mTurboMask, mTurboCount++);
	}

	/**
	 * Takes the frame the engine has just written and draws it on the UI thread.
	 */
	public void requestDrawFrame()
	{
		// The lock on mFrame keeps onDraw from drawing a half-copied frame. This runs on the
		// emulation thread.
		synchronized( mFrame ){
			// copyPixelsFromBuffer reads from the position and moves it on, so each frame must
			// start from the front.
			mFrameBuffer.rewind();
			mFrame.copyPixelsFromBuffer(mFrameBuffer);
		}
		postInvalidate();
	}

	private void getButtonRect(int pad, int button, RectF rect)
	{
		// Pad 0 takes the lower half and pad 1 the upper. For example, in a 1080 by 1920 view, pad
		// 0's L spans x from 0 to 259.2 and y from 960 to 1113.6.
		final float areaHeight = getHeight() / 2.0f;
		final float areaTop = (pad == 0) ? areaHeight : 0;
		final float b[] = BUTTON_RECT[button];
		rect.set(b[0] * getWidth(), areaTop + b[1] * areaHeight, b[2] * getWidth(), areaTop + b[3] * areaHeight);
	}

	private int hitTest(float x, float y)
	{
		int bits = 0;
		for( int pad = 0; pad < (mPad2Enabled ? 2 : 1); pad++ ){
			for( int i = 0; i < BUTTON_BIT.length; i++ ){
				getButtonRect(pad, i, mRect);
				// A point inside several rectangles presses all of their buttons.
				if( mRect.contains(x, y) ){
					bits |= BUTTON_BIT[i] << (pad * PAD2_SHIFT);
				}
			}
		}
		return bits;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if( !mVPadEnabled ){
			return false;
		}
		final int action = event.getActionMasked();
		int state = 0;
		int latch = mLatchState;
		// State is rebuilt from every finger on each event, so a finger sliding off a button lets
		// it go.
		for( int i = 0; i < event.getPointerCount(); i++ ){
			// getActionIndex names a finger only for POINTER_DOWN and POINTER_UP; current is used
			// only with those.
			final boolean current = (i == event.getActionIndex());
			// A finger that is lifting holds nothing any more.
			if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
					|| (action == MotionEvent.ACTION_POINTER_UP && current) ){
				continue;
			}
			int bits = hitTest(event.getX(i), event.getY(i));
			if( mToggleLR ){
				// Only the touch that lands flips the latch; a finger resting on L or R adds nothing.
				if( action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_POINTER_DOWN && current) ){
					latch ^= bits & LR_MASK;
				}
				// With toggling on, a held L or R never counts; only the latch does.
				bits &= ~LR_MASK;
			}
			state |= bits;
		}
		mLatchState = latch;
		mTouchState = state;
		invalidate();
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.BLACK);

		// The picture, as large as fits with its shape kept.
		final int width = EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_CUR);
		final int height = EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_CUR);
		// For example, a 256 by 224 picture in a 1080 by 1920 view: the scale is 4.21875, it is
		// drawn at 1080 by 945, and top is 487.5.
		final float scale = Math.min((float)getWidth() / width, (float)getHeight() / height);
		final float left = (getWidth() - width * scale) / 2;
		final float top = (getHeight() - height * scale) / 2;
		// Only this top left part of mFrame holds the current picture.
		mSrcRect.set(0, 0, width, height);
		mRect.set(left, top, left + width * scale, top + height * scale);
		synchronized( mFrame ){
			canvas.drawBitmap(mFrame, mSrcRect, mRect, null);
		}

		if( !mVPadEnabled ){
			return;
		}
		final int pressed = mTouchState | mLatchState;
		for( int pad = 0; pad < (mPad2Enabled ? 2 : 1); pad++ ){
			for( int i = 0; i < BUTTON_BIT.length; i++ ){
				getButtonRect(pad, i, mRect);
				final boolean down = (pressed & (BUTTON_BIT[i] << (pad * PAD2_SHIFT))) != 0;
				mPaint.setColor(down ? COLOR_PRESSED : (pad == 0 ? COLOR_PAD1 : COLOR_PAD2));
				canvas.drawRoundRect(mRect, mRect.height() / 4, mRect.height() / 4, mPaint);

				// The label fills half the button's height, or less where it is too wide.
				mPaint.setColor(COLOR_LABEL);
				mPaint.setTextSize(mRect.height() / 2);
				final float textWidth = mPaint.measureText(BUTTON_LABEL[i]);
				if( textWidth > mRect.width() * 0.9f ){
					// Shrinks the text by the same ratio, so the label takes 90% of the button's
					// width.
					mPaint.setTextSize(mPaint.getTextSize() * mRect.width() * 0.9f / textWidth);
				}
				canvas.drawText(BUTTON_LABEL[i], mRect.centerX(),
						mRect.centerY() - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
			}
		}
	}
}
