/*
 * Wraps the native SfcEngine with app-level setup, re-exporting its frame, button and bitmap
 * constants under EMU_ names. openROM first gathers the package's first signing certificate and
 * the byte length of its certificate entry inside the installed package. It hands both to
 * initEngine, then opens the ROM whatever initEngine returned. closeROM reverses this by closing
 * the ROM before uninitializing the engine.
 */
package com.dormevex.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class EmuEngine extends SfcEngine
{
	/**
	 * Each alias equals the matching SFC_ value, so pad bits can be ORed into one pad status the
	 * same way.
	 */
	public static final int EMU_FRAME_UPDATE_ERROR        = (SFC_FRAME_UPDATE_ERROR);
	public static final int EMU_FRAME_UPDATE_GRAPHIC      = (SFC_FRAME_UPDATE_GRAPHIC);
	public static final int EMU_FRAME_UPDATE_SOUND        = (SFC_FRAME_UPDATE_SOUND);
	public static final int EMU_FRAME_LICENSE_ERROR       = (SFC_FRAME_LICENSE_ERROR);

	public static final int EMU_PAD1_BUTTON_PRESS_A       = (SFC_PAD1_BUTTON_PRESS_A);
	public static final int EMU_PAD1_BUTTON_PRESS_B       = (SFC_PAD1_BUTTON_PRESS_B);
	public static final int EMU_PAD1_BUTTON_PRESS_X       = (SFC_PAD1_BUTTON_PRESS_X);
	public static final int EMU_PAD1_BUTTON_PRESS_Y       = (SFC_PAD1_BUTTON_PRESS_Y);
	public static final int EMU_PAD1_BUTTON_PRESS_L       = (SFC_PAD1_BUTTON_PRESS_L);
	public static final int EMU_PAD1_BUTTON_PRESS_R       = (SFC_PAD1_BUTTON_PRESS_R);
	public static final int EMU_PAD1_BUTTON_PRESS_UP      = (SFC_PAD1_BUTTON_PRESS_UP);
	public static final int EMU_PAD1_BUTTON_PRESS_DOWN    = (SFC_PAD1_BUTTON_PRESS_DOWN);
	public static final int EMU_PAD1_BUTTON_PRESS_LEFT    = (SFC_PAD1_BUTTON_PRESS_LEFT);
	public static final int EMU_PAD1_BUTTON_PRESS_RIGHT   = (SFC_PAD1_BUTTON_PRESS_RIGHT);
	public static final int EMU_PAD1_BUTTON_PRESS_SELECT  = (SFC_PAD1_BUTTON_PRESS_SELECT);
	public static final int EMU_PAD1_BUTTON_PRESS_START   = (SFC_PAD1_BUTTON_PRESS_START);
	public static final int EMU_PAD2_BUTTON_PRESS_A       = (SFC_PAD2_BUTTON_PRESS_A);
	public static final int EMU_PAD2_BUTTON_PRESS_B       = (SFC_PAD2_BUTTON_PRESS_B);
	public static final int EMU_PAD2_BUTTON_PRESS_X       = (SFC_PAD2_BUTTON_PRESS_X);
	public static final int EMU_PAD2_BUTTON_PRESS_Y       = (SFC_PAD2_BUTTON_PRESS_Y);
	public static final int EMU_PAD2_BUTTON_PRESS_L       = (SFC_PAD2_BUTTON_PRESS_L);
	public static final int EMU_PAD2_BUTTON_PRESS_R       = (SFC_PAD2_BUTTON_PRESS_R);
	public static final int EMU_PAD2_BUTTON_PRESS_UP      = (SFC_PAD2_BUTTON_PRESS_UP);
	public static final int EMU_PAD2_BUTTON_PRESS_DOWN    = (SFC_PAD2_BUTTON_PRESS_DOWN);
	public static final int EMU_PAD2_BUTTON_PRESS_LEFT    = (SFC_PAD2_BUTTON_PRESS_LEFT);
	public static final int EMU_PAD2_BUTTON_PRESS_RIGHT   = (SFC_PAD2_BUTTON_PRESS_RIGHT);
	public static final int EMU_PAD2_BUTTON_PRESS_SELECT  = (SFC_PAD2_BUTTON_PRESS_SELECT);
	public static final int EMU_PAD2_BUTTON_PRESS_START   = (SFC_PAD2_BUTTON_PRESS_START);

	public static final int EMU_BITMAP_TYPE_CUR           = (SFC_BITMAP_TYPE_CUR);
	public static final int EMU_BITMAP_TYPE_DEF           = (SFC_BITMAP_TYPE_DEF);
	public static final int EMU_BITMAP_TYPE_MIN           = (SFC_BITMAP_TYPE_MIN);
	public static final int EMU_BITMAP_TYPE_MAX           = (SFC_BITMAP_TYPE_MAX);
	public static final int EMU_BITMAP_FORMAT_RGB565      = (SFC_BITMAP_FORMAT_RGB565);
	public static final int EMU_BITMAP_FORMAT_RGBA8888    = (SFC_BITMAP_FORMAT_RGBA8888);

	/**
	 * Returns the encoded bytes of the first signing certificate, or null when there is none or
	 * the lookup throws.
	 */
	private static byte[] getSignature(Context context)
	{
		byte ret[] = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if( pi.signatures.length != 0 ){
				ret = pi.signatures[0].toByteArray();
			}
		}catch(Exception e){
		}
		return(ret);
	}

	/**
	 * Scans the installed package's zip for the META-INF/CERT.RSA entry and counts its
	 * uncompressed bytes through a 2048-byte buffer. Returns 0 when the entry is missing or any
	 * step throws.
	 */
	private static long getCertSize(Context context)
	{
		ZipInputStream zip = null;
		ZipEntry entry;
		long ret = 0;
		byte buf[] = new byte[2048];

		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(pi.applicationInfo.sourceDir)));
			while( (entry = zip.getNextEntry()) != null ){
				if( !entry.isDirectory() && entry.getName().equals("META-INF/CERT.RSA") ){
					int size;
					while( ( size = zip.read(buf) ) != -1 ){
						ret += size;
					}
					zip.close();
					// Nulling the stream after a match makes the close below skip it, so it is
					// closed exactly once on either path.
					zip = null;
					break;
				}
			}
			if( zip != null ){
				zip.close();
				zip = null;
			}
		}catch(Exception e){
		}
		return(ret);
	}

	/**
	 * A failed initEngine only shows a long toast; the ROM open below still runs and its result is
	 * returned.
	 */
	public static boolean openROM(Context context, String filePath, String saveBasePath)
	{
		// initEngine
		if( !initEngine(getSignature(context), getCertSize(context)) ){
			Toast.makeText(context, "invalid apk (cracked apk?)\nThis app will stop after a minute.", Toast.LENGTH_LONG).show();
		}

		// Calls the inherited native two-argument openROM, not this overload.
		return(openROM(filePath, saveBasePath));
	}

	public static void closeROM()
	{
		// Closing first also flushes battery save RAM, per the engine's notes, before the engine
		// state set up by initEngine is released.
		SfcEngine.closeROM();

		// uninitEngine
		SfcEngine.uninitEngine();
	}

	/**
	 * Null when no ROM is open. Otherwise it is the directory plus the file name with extension,
	 * for example '~/xxx/' + 'yyy.smc'.
	 */
	public static String getROMFullPath()
	{
		if( !isOpened() ){
			return(null);
		}else{
			return( getROMPath() + getROMNameExt() );
		}
	}
}
