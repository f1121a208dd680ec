package com.dormevex.engine;

import android.content.Context;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Java binding to the native sfcengine library. Every call is static, so there is a single engine
 * state per process.
 */
public class SfcEngine
{
    private static final String LIBNAME = "sfcengine";
	/**
	 * True once the native library is in memory, so load can be tried by name first and then by
	 * explicit path.
	 */
	private static boolean loadLib = false;


    // Frame update
	public static final int SFC_FRAME_UPDATE_ERROR        = (-1);
	public static final int SFC_FRAME_UPDATE_GRAPHIC      = (1 << 0);
	public static final int SFC_FRAME_UPDATE_SOUND        = (1 << 1);
	public static final int SFC_FRAME_LICENSE_ERROR       = (-100);

	// Joypad 1
	public static final int SFC_PAD1_BUTTON_PRESS_A       = (1 << 0);
	public static final int SFC_PAD1_BUTTON_PRESS_B       = (1 << 1);
	public static final int SFC_PAD1_BUTTON_PRESS_SELECT  = (1 << 2);
	public static final int SFC_PAD1_BUTTON_PRESS_START   = (1 << 3);
	public static final int SFC_PAD1_BUTTON_PRESS_UP      = (1 << 4);
	public static final int SFC_PAD1_BUTTON_PRESS_DOWN    = (1 << 5);
	public static final int SFC_PAD1_BUTTON_PRESS_LEFT    = (1 << 6);
	public static final int SFC_PAD1_BUTTON_PRESS_RIGHT   = (1 << 7);
	public static final int SFC_PAD1_BUTTON_PRESS_L       = (1 << 8);
	public static final int SFC_PAD1_BUTTON_PRESS_R       = (1 << 9);
	public static final int SFC_PAD1_BUTTON_PRESS_X       = (1 << 10);
	public static final int SFC_PAD1_BUTTON_PRESS_Y       = (1 << 11);
	
	// Joypad 2
	public static final int SFC_PAD2_BUTTON_PRESS_A       = (1 << 12);
	public static final int SFC_PAD2_BUTTON_PRESS_B       = (1 << 13);
	public static final int SFC_PAD2_BUTTON_PRESS_SELECT  = (1 << 14);
	public static final int SFC_PAD2_BUTTON_PRESS_START   = (1 << 15);
	public static final int SFC_PAD2_BUTTON_PRESS_UP      = (1 << 16);
	public static final int SFC_PAD2_BUTTON_PRESS_DOWN    = (1 << 17);
	public static final int SFC_PAD2_BUTTON_PRESS_LEFT    = (1 << 18);
	public static final int SFC_PAD2_BUTTON_PRESS_RIGHT   = (1 << 19);
	public static final int SFC_PAD2_BUTTON_PRESS_L       = (1 << 20);
	public static final int SFC_PAD2_BUTTON_PRESS_R       = (1 << 21);
	public static final int SFC_PAD2_BUTTON_PRESS_X       = (1 << 22);
	public static final int SFC_PAD2_BUTTON_PRESS_Y       = (1 << 23);

	// Bitmap
	public static final int SFC_BITMAP_TYPE_CUR           = (0);
	public static final int SFC_BITMAP_TYPE_DEF           = (1);
	public static final int SFC_BITMAP_TYPE_MIN           = (2);
	public static final int SFC_BITMAP_TYPE_MAX           = (3);
	public static final int SFC_BITMAP_FORMAT_RGB565      = (0);
	public static final int SFC_BITMAP_FORMAT_RGBA8888    = (1);



	// Initialize/Uninitialize engine

    public static void loadLib(Context context)
    {
		// This fallback is for when the static loadLibrary failed. The path assumes the older
		// fixed app data layout, and System.load throws UnsatisfiedLinkError if the file is not
		// there.
		if( !loadLib ){
	        String libPath = "/data/data/" + context.getPackageName() + "/lib/lib" + LIBNAME + ".so";
	        System.load(libPath);
			
			loadLib = true;
		}
    }

	static {
		// Loading is tried when the class is first used. A failure is swallowed so that
		// loadLib(Context) can try again.
		try{
			System.loadLibrary(LIBNAME);
			loadLib = true;
		}catch(UnsatisfiedLinkError ule){
			loadLib = false;
		}
	}

	//! \brief  Initialize engine.
	public static native boolean initEngine(byte signature[], long certSize);

	//! \brief  Uninitialize engine.
	public static native void uninitEngine();

	
	
	
	
	// ROM control
	
	//! \param  romFilePath  [in]  SFC ROM file path
	//! \brief  Check is SFC ROM file.
	public static native boolean isROM(String romFilePath);

	//! \param  romFilePath       [in]  SFC ROM file path. ZIP compressed file is valid too.
	//! \param  saveBasePath      [in]  State and battery save base path. Can be set null.
	//! \brief  Open(Load) ROM. ROM CRC and hash value will be calculated here.
	//          When doFrame executed, need it.
	public static native boolean openROM(String romFilePath, String saveBasePath);
    
	//! \brief  Close(Unload) ROM.
	public static native void closeROM();

    //! \brief  Reset ROM.
	public static native void reset();

	//! \brief  Return true if ROM was opened.
	//          If false, ROM was closed.
	public static native boolean isOpened();

	//! \brief  Flush battery save RAM. Calling closeROM also flush it.
	public static native void flushSaveRAM();
    
	//! \param  stateFilePath     [in]  State file path
	//! \brief  Save memory data to state file.
	public static native boolean saveState(String stateFilePath);
	
	//! \param  stateFilePath     [in]  State file path
	//! \brief  Load memory data from state file.
	public static native boolean loadState(String stateFilePath);
	
	//! \param  stateFilePath      [in]  State file path
	//! \param  bmp                [in]  Target bitmap.
	//!                                  Its size is fixed SFC_BITMAP_TYPE_DEF.
	//! \brief  Set state bitmap.
	public static native boolean getStateBitmap(String stateFilePath, Bitmap bmp);
	


	
	
	
	// ROM info

	//! \param  romFilePath  [in]  SFC ROM file path
    //! \brief  Return ROM size
    public static native int getROMSize(String romFilePath);

	//! \brief  Return ROM path without name '~/xxx/yyy.smc' -> '~/xxx/'
    //!             When doFrame executed, need it.
	public static native String getROMPath();
    
	//! \brief  Return ROM filename '~/xxx/yyy.smc' -> 'yyy'
	//          When doFrame executed, need it.
	public static native String getROMName();

    //! \brief  Return ROM filename '~/xxx/yyy.smc' -> 'yyy.smc'
    //!             When doFrame executed, need it.
	public static native String getROMNameExt();

	//! \brief  Return ROM CRC32.
	//          When doFrame executed, need it.
	public static native int getROMCRC();

	


	
	
	
	// Frame

	//! \param  padStatus         [in]  Pad data. This direct value.
	//          frameBuffer       [in]  Target frame buffer. Can be set null.
	//          sampleBuffer      [in]  Target sound buffer. Can be set null.
	//! \brief  Do frame execute. Return frame update flags.
    public static native int doFrameDirect(int padStatus, ByteBuffer frameBuffer, byte[] sampleBuffer, int samplesPerFrame);
    /**
     * Same as doFrameDirect, except the sound samples are written to a ByteBuffer instead of a
     * byte array.
     */
    public static native int doFrameDirect2(int padStatus, ByteBuffer frameBuffer, ByteBuffer sampleBuffer, int samplesPerFrame);

	//! \brief  Get default frame rate value.
	public static native float getFrameRate();

	//! \brief  Set emulation thread. This call need when ROM open.
    public static native void setEmulationThread();
    
	



	
	
	
	// Sound

	//! \param  enabled            [in]  Enable or disable.
	//! \brief  Set sound enable/disable.
	public static native void setSoundEnabled(boolean enabled);

	//! \brief  Get sound buffer length. byte unit.
    public static native int getSoundBufferLength();

	//! \brief  Get sound last written size.
	public static native int getSoundLastWrittenSize();

	//! \brief  Get number of sound channels.
	public static native int getSoundChannels();

	//! \brief  Get sampling rate of sound.
	public static native int getSoundSampleRate();




	



	
	// Graphic

	//! \param  type               [in]  Specific bitmap type.
	//! \brief  Get bitmap width.
	public static native int getBitmapWidth(int type);

	//! \param  type               [in]  Specific bitmap type.
	//! \brief  Get bitmap height.
	public static native int getBitmapHeight(int type);

	
	
	
	
	
	


	
	// Cheat
	
	//! \param  cheatCode             [in]  Specific cheat code.
	//! \brief  Set cheat code.
	public static native boolean addCheatCode(String cheatCode);

	//! \param  cheatCode          [in]  Cheat code to check.
	//! \brief  Judge specific cheatCode. If could insert, return true, else false.
	public static native boolean isValidCheatCode(String cheatCode);

	//! \brief  Clear cheat code.
	public static native void clearCheatCode();




	// Util
	
	//! \brief  Get battery save path by gamename.
	public static native String getROMSaveBasePath(String gameName);

	//! \param  buf                [in]  Target memory.
	//          dstBitmap          [in]  Target bitmap (set null, it's temp info call)
	//! \brief  Convert from buffer to bitmap.
	public static native boolean convertTexBufToBitmap(ByteBuffer buf, Bitmap dstBitmap);
}
