/*
 * STAND-IN for the native library sfcengine, which can't be had here. A Robolectric shadow of
 * SfcEngine's native methods (named in robolectric.properties), one engine per process as the
 * library is; every method is synchronized because two games in one test run share it.
 *
 * initEngine always refuses, and a minute of emulated frames after that doFrameDirect returns
 * SFC_FRAME_LICENSE_ERROR. A ROM is a file (or the first entry of a zip) whose size is a whole
 * number of 32 KiB banks, optionally plus a 512-byte copier header; its CRC32 is the ROM CRC.
 * The "game" lives in 128 KiB of work RAM at 7E0000-7FFFFF: each frame the d-pad of pad 1 and
 * of pad 2 move a square each, A/B/X/Y set its colour and L/R its size. The picture (RGB565,
 * 256x224 in a 256x256 buffer, background from the CRC) is drawn from that RAM, and a short tone
 * fills the sound buffer. States are the RAM; cheat codes AAAAAAVV write value VV at address
 * AAAAAA every frame.
 */
package com.dormevex.engine;

import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@Implements(value = SfcEngine.class, isInAndroidSdk = false)
public class ShadowSfcEngine
{
	private static final int BANK_SIZE = 0x8000;
	private static final int HEADER_SIZE = 512;
	private static final int RAM_START = 0x7E0000;
	private static final int RAM_SIZE = 0x20000;
	private static final int WIDTH = 256;
	private static final int HEIGHT = 224;
	private static final int BUFFER_HEIGHT = 256;
	private static final float FRAME_RATE = 60.0f;
	private static final int SAMPLE_RATE = 32000;
	private static final int CHANNELS = 2;
	private static final int SOUND_BUFFER_LENGTH = 4096;
	private static final int LICENSE_FRAMES = 60 * 60;

	// Work RAM of the game: the pads of this frame and the last, new presses so far, frames so
	// far, then a square per pad (x, y, colour, size); a nonzero RAM_BOOTED means the squares are
	// set up.
	private static final int RAM_PAD = 0x00;
	private static final int RAM_PREV_PAD = 0x04;
	private static final int RAM_PRESSES = 0x08;
	private static final int RAM_FRAMES = 0x0c;
	private static final int RAM_SQUARE = 0x10;
	private static final int RAM_BOOTED = 0x40;
	private static final int SQUARE_BYTES = 0x10;
	private static final int MAX_SIZE = 12;
	private static final short PALETTE[] = { (short)0xffff, (short)0xf800, (short)0xffe0, (short)0x041f, (short)0x07e0 };

	private static int sFramesSinceRefusal = -1;
	private static boolean sOpened = false;
	private static File sRomFile = null;
	private static int sCrc = 0;
	private static final byte sRam[] = new byte[RAM_SIZE];
	private static final ArrayList<String> sCheats = new ArrayList<String>();
	private static boolean sSoundEnabled = false;
	private static int sSoundWritten = 0;
	private static int sSoundPhase = 0;

	@Implementation
	protected static void loadLib(Context context)
	{
		// The library is already there.
	}

	@Implementation
	protected static synchronized boolean initEngine(byte signature[], long certSize)
	{
		sFramesSinceRefusal = 0;
		return false;
	}

	/** The ROM's data without a copier header, or null for a file that is no ROM. */
	private static byte[] readROM(String romFilePath)
	{
		try {
			byte data[] = Files.readAllBytes(new File(romFilePath).toPath());
			if( data.length > 4 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4 ){
				ZipInputStream zip = new ZipInputStream(new FileInputStream(romFilePath));
				ZipEntry entry;
				while( (entry = zip.getNextEntry()) != null && entry.isDirectory() ){
				}
				data = (entry == null) ? new byte[0] : readAll(zip);
				zip.close();
			}
			if( data.length >= BANK_SIZE && data.length % BANK_SIZE == 0 ){
				return data;
			}
			if( data.length > BANK_SIZE && data.length % BANK_SIZE == HEADER_SIZE ){
				byte rom[] = new byte[data.length - HEADER_SIZE];
				System.arraycopy(data, HEADER_SIZE, rom, 0, rom.length);
				return rom;
			}
		}
		catch( IOException e ){
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte buf[] = new byte[8192];
		int len;
		while( (len = in.read(buf)) != -1 ){
			out.write(buf, 0, len);
		}
		return out.toByteArray();
	}

	@Implementation
	protected static synchronized boolean isROM(String romFilePath)
	{
		return readROM(romFilePath) != null;
	}

	@Implementation
	protected static synchronized boolean openROM(String romFilePath, String saveBasePath)
	{
		byte rom[] = readROM(romFilePath);
		sOpened = rom != null;
		if( sOpened ){
			CRC32 crc = new CRC32();
			crc.update(rom);
			sCrc = (int)crc.getValue();
			sRomFile = new File(romFilePath).getAbsoluteFile();
			sCheats.clear();
			reset();
		}
		return sOpened;
	}

	@Implementation
	protected static synchronized void closeROM()
	{
		sOpened = false;
	}

	@Implementation
	protected static synchronized void reset()
	{
		java.util.Arrays.fill(sRam, (byte)0);
	}

	@Implementation
	protected static synchronized boolean isOpened()
	{
		return sOpened;
	}

	@Implementation
	protected static synchronized boolean saveState(String stateFilePath)
	{
		try {
			FileOutputStream out = new FileOutputStream(stateFilePath);
			out.write(sRam);
			out.close();
			return sOpened;
		}
		catch( IOException e ){
			return false;
		}
	}

	private static byte[] readState(String stateFilePath)
	{
		try {
			byte state[] = Files.readAllBytes(new File(stateFilePath).toPath());
			return (state.length == RAM_SIZE) ? state : null;
		}
		catch( IOException e ){
			return null;
		}
	}

	@Implementation
	protected static synchronized boolean loadState(String stateFilePath)
	{
		byte state[] = readState(stateFilePath);
		if( !sOpened || state == null ){
			return false;
		}
		System.arraycopy(state, 0, sRam, 0, RAM_SIZE);
		return true;
	}

	@Implementation
	protected static synchronized boolean getStateBitmap(String stateFilePath, Bitmap bmp)
	{
		byte state[] = readState(stateFilePath);
		if( state == null || bmp.getWidth() != WIDTH || bmp.getHeight() != BUFFER_HEIGHT ){
			return false;
		}
		short pixels[] = new short[WIDTH * BUFFER_HEIGHT];
		drawPicture(state, pixels);
		bmp.copyPixelsFromBuffer(ShortBuffer.wrap(pixels));
		return true;
	}

	@Implementation
	protected static synchronized int getROMSize(String romFilePath)
	{
		byte rom[] = readROM(romFilePath);
		return (rom == null) ? 0 : rom.length;
	}

	@Implementation
	protected static synchronized String getROMPath()
	{
		return sRomFile.getParent() + File.separator;
	}

	@Implementation
	protected static synchronized String getROMName()
	{
		String name = sRomFile.getName();
		return (name.lastIndexOf('.') > 0) ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	@Implementation
	protected static synchronized String getROMNameExt()
	{
		return sRomFile.getName();
	}

	@Implementation
	protected static synchronized int getROMCRC()
	{
		return sCrc;
	}

	private static int getInt(byte ram[], int offset)
	{
		return (ram[offset] & 0xff) | (ram[offset + 1] & 0xff) << 8 | (ram[offset + 2] & 0xff) << 16 | (ram[offset + 3] & 0xff) << 24;
	}

	private static void putInt(byte ram[], int offset, int value)
	{
		for( int i = 0; i < 4; i++ ){
			ram[offset + i] = (byte)(value >> (i * 8));
		}
	}

	/** Moves a square coordinate by delta, kept within 0..max. */
	private static void move(int offset, int delta, int max)
	{
		sRam[offset] = (byte)Math.max(0, Math.min(max, (sRam[offset] & 0xff) + delta));
	}

	/** One frame of the game, for both pads. */
	private static void runGame(int padStatus)
	{
		if( sRam[RAM_BOOTED] == 0 ){
			for( int pad = 0; pad < 2; pad++ ){
				final int square = RAM_SQUARE + pad * SQUARE_BYTES;
				sRam[square] = (byte)(pad == 0 ? 64 : 176);
				sRam[square + 1] = (byte)96;
				sRam[square + 3] = (byte)4;
			}
			sRam[RAM_BOOTED] = 1;
		}
		final int prev = getInt(sRam, RAM_PAD);
		final int pressed = padStatus & ~prev;
		putInt(sRam, RAM_PREV_PAD, prev);
		putInt(sRam, RAM_PAD, padStatus);
		putInt(sRam, RAM_PRESSES, getInt(sRam, RAM_PRESSES) + Integer.bitCount(pressed));
		putInt(sRam, RAM_FRAMES, getInt(sRam, RAM_FRAMES) + 1);

		for( int pad = 0; pad < 2; pad++ ){
			final int keys = padStatus >> (pad * 12);
			final int down = pressed >> (pad * 12);
			final int square = RAM_SQUARE + pad * SQUARE_BYTES;
			final int size = 8 + (sRam[square + 3] & 0xff) * 4;
			final int step = 2;
			if( (keys & SfcEngine.SFC_PAD1_BUTTON_PRESS_LEFT) != 0 ) move(square, -step, WIDTH - size);
			if( (keys & SfcEngine.SFC_PAD1_BUTTON_PRESS_RIGHT) != 0 ) move(square, step, WIDTH - size);
			if( (keys & SfcEngine.SFC_PAD1_BUTTON_PRESS_UP) != 0 ) move(square + 1, -step, HEIGHT - size);
			if( (keys & SfcEngine.SFC_PAD1_BUTTON_PRESS_DOWN) != 0 ) move(square + 1, step, HEIGHT - size);
			if( (down & SfcEngine.SFC_PAD1_BUTTON_PRESS_A) != 0 ) sRam[square + 2] = 1;
			if( (down & SfcEngine.SFC_PAD1_BUTTON_PRESS_B) != 0 ) sRam[square + 2] = 2;
			if( (down & SfcEngine.SFC_PAD1_BUTTON_PRESS_X) != 0 ) sRam[square + 2] = 3;
			if( (down & SfcEngine.SFC_PAD1_BUTTON_PRESS_Y) != 0 ) sRam[square + 2] = 4;
			if( (down & SfcEngine.SFC_PAD1_BUTTON_PRESS_L) != 0 ) move(square + 3, -1, MAX_SIZE);
			if( (down & SfcEngine.SFC_PAD1_BUTTON_PRESS_R) != 0 ) move(square + 3, 1, MAX_SIZE);
		}

		for( String code : sCheats ){
			sRam[Integer.parseInt(code.substring(0, 6), 16) - RAM_START] = (byte)Integer.parseInt(code.substring(6), 16);
		}
	}

	/** The picture of a RAM, in a 256x256 RGB565 buffer. */
	private static void drawPicture(byte ram[], short pixels[])
	{
		// A dim background, its shade taken from the ROM CRC.
		final short background = (short)((4 + (sCrc & 7)) << 11 | (8 + ((sCrc >> 3) & 15)) << 5 | (4 + ((sCrc >> 7) & 7)));
		java.util.Arrays.fill(pixels, 0, WIDTH * HEIGHT, background);
		java.util.Arrays.fill(pixels, WIDTH * HEIGHT, pixels.length, (short)0);
		if( ram[RAM_BOOTED] == 0 ){
			return;
		}
		for( int pad = 0; pad < 2; pad++ ){
			final int square = RAM_SQUARE + pad * SQUARE_BYTES;
			final int x = ram[square] & 0xff;
			final int y = ram[square + 1] & 0xff;
			final short color = PALETTE[(ram[square + 2] & 0xff) % PALETTE.length];
			final int size = 8 + (ram[square + 3] & 0xff) * 4;
			for( int row = y; row < Math.min(HEIGHT, y + size); row++ ){
				java.util.Arrays.fill(pixels, row * WIDTH + x, row * WIDTH + Math.min(WIDTH, x + size), color);
			}
		}
	}

	@Implementation
	protected static synchronized int doFrameDirect(int padStatus, ByteBuffer frameBuffer, byte sampleBuffer[], int samplesPerFrame)
	{
		if( sFramesSinceRefusal >= 0 && ++sFramesSinceRefusal > LICENSE_FRAMES ){
			return SfcEngine.SFC_FRAME_LICENSE_ERROR;
		}
		if( !sOpened ){
			return SfcEngine.SFC_FRAME_UPDATE_ERROR;
		}
		runGame(padStatus);

		int ret = 0;
		if( frameBuffer != null ){
			short pixels[] = new short[WIDTH * BUFFER_HEIGHT];
			drawPicture(sRam, pixels);
			frameBuffer.duplicate().clear().order(ByteOrder.nativeOrder()).asShortBuffer().put(pixels);
			ret |= SfcEngine.SFC_FRAME_UPDATE_GRAPHIC;
		}
		if( sampleBuffer != null && sSoundEnabled ){
			// A square wave whose pitch follows the colour of pad 1's square.
			final int period = SAMPLE_RATE / (220 * (1 + sRam[RAM_SQUARE + 2]));
			final int samples = Math.min(samplesPerFrame, sampleBuffer.length / (2 * CHANNELS));
			ByteBuffer out = ByteBuffer.wrap(sampleBuffer).order(ByteOrder.LITTLE_ENDIAN);
			for( int i = 0; i < samples; i++, sSoundPhase++ ){
				final short value = (short)(((sSoundPhase / (period / 2)) % 2 == 0) ? 2000 : -2000);
				for( int c = 0; c < CHANNELS; c++ ){
					out.putShort(value);
				}
			}
			sSoundWritten = samples * 2 * CHANNELS;
			ret |= SfcEngine.SFC_FRAME_UPDATE_SOUND;
		}
		return ret;
	}

	@Implementation
	protected static float getFrameRate()
	{
		return FRAME_RATE;
	}

	@Implementation
	protected static synchronized void setSoundEnabled(boolean enabled)
	{
		sSoundEnabled = enabled;
	}

	@Implementation
	protected static int getSoundBufferLength()
	{
		return SOUND_BUFFER_LENGTH;
	}

	@Implementation
	protected static synchronized int getSoundLastWrittenSize()
	{
		return sSoundWritten;
	}

	@Implementation
	protected static int getSoundChannels()
	{
		return CHANNELS;
	}

	@Implementation
	protected static int getSoundSampleRate()
	{
		return SAMPLE_RATE;
	}

	@Implementation
	protected static int getBitmapWidth(int type)
	{
		return WIDTH;
	}

	@Implementation
	protected static int getBitmapHeight(int type)
	{
		// The current and smallest pictures are 224 lines; the buffer is 256.
		return (type == SfcEngine.SFC_BITMAP_TYPE_CUR || type == SfcEngine.SFC_BITMAP_TYPE_MIN) ? HEIGHT : BUFFER_HEIGHT;
	}

	@Implementation
	protected static synchronized boolean addCheatCode(String cheatCode)
	{
		if( !isValidCheatCode(cheatCode) ){
			return false;
		}
		sCheats.add(cheatCode);
		return true;
	}

	@Implementation
	protected static boolean isValidCheatCode(String cheatCode)
	{
		if( !cheatCode.matches("[0-9A-Fa-f]{8}") ){
			return false;
		}
		final int address = Integer.parseInt(cheatCode.substring(0, 6), 16);
		return address >= RAM_START && address < RAM_START + RAM_SIZE;
	}

	@Implementation
	protected static synchronized void clearCheatCode()
	{
		sCheats.clear();
	}
}
