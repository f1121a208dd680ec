package com.dormevex.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.dormevex.engine.EmuEngine;

public class BitmapUtil
{
	private static final int BLANK_WIDTH = 64;
	private static final int BLANK_HEIGHT = 56;
	private static final int BLANK_COLOR = 0xff404040;

	/**
	 * A plain dark thumbnail for rows that have no picture.
	 */
	public static Bitmap createBlankBitmap()
	{
		Bitmap bmp = Bitmap.createBitmap(BLANK_WIDTH, BLANK_HEIGHT, Bitmap.Config.RGB_565);
		bmp.eraseColor(BLANK_COLOR);
		return bmp;
	}

	/**
	 * A saved thumbnail holds the engine's whole frame buffer. Only its top left part, the size of
	 * the current picture, shows the game. The result is always a new bitmap, so the source can
	 * be recycled.
	 */
	public static Bitmap getCroppedBitmap(Bitmap src)
	{
		// The min keeps the crop inside a source that is smaller than the current picture.
		final int width = Math.min(src.getWidth(), EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_CUR));
		final int height = Math.min(src.getHeight(), EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_CUR));
		Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		// Drawing at the origin into the smaller bitmap keeps only the top left part; the rest
		// falls outside it.
		new Canvas(dst).drawBitmap(src, 0, 0, null);
		return dst;
	}
}
