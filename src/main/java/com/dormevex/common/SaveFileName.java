package com.dormevex.common;

import android.content.Context;

import java.io.File;

/**
 * Names of the files kept for a ROM, all made from the ROM's full path. States, thumbnails and
 * cheats sit beside the ROM ('~/xxx/yyy.smc' -> '~/xxx/yyy.ss0'); the undo state goes in the
 * app's own files, since it only lives while the app does.
 */
public class SaveFileName
{
	private static String getBasePath(String romPath)
	{
		// With no dot, -1 is never above the separator's index, so the path is kept whole;
		// '/a.b/rom' keeps its name, while '/a/rom.smc' gives '/a/rom'.
		final int dot = romPath.lastIndexOf('.');
		// A dot inside a directory name is not an extension.
		if( dot > romPath.lastIndexOf(File.separatorChar) ){
			return romPath.substring(0, dot);
		}
		return romPath;
	}

	/**
	 * The id goes into the suffix as it is: 0 gives '.ss0', 10 gives '.ss10'.
	 */
	public static String getSaveStatePath(String romPath, int id)
	{
		return getBasePath(romPath) + ".ss" + id;
	}

	public static String getSaveStateBitmapPath(String romPath, int id)
	{
		return getSaveStatePath(romPath, id) + ".png";
	}

	public static String getAutoSaveStatePath(String romPath)
	{
		return getBasePath(romPath) + ".ssa";
	}

	public static String getAutoSaveBitmapPath(String romPath)
	{
		return getAutoSaveStatePath(romPath) + ".png";
	}

	public static String getPrevAutoSaveStatePath(String romPath)
	{
		return getBasePath(romPath) + ".ssp";
	}

	public static String getPrevAutoSaveBitmapPath(String romPath)
	{
		return getPrevAutoSaveStatePath(romPath) + ".png";
	}

	public static String getUndoSaveStatePath(Context context, String romPath)
	{
		// Only the file name is kept, so ROMs of the same name in different folders share one undo
		// file.
		return context.getFilesDir().getPath() + File.separator + new File(getBasePath(romPath)).getName() + ".ssu";
	}

	public static String getUndoSaveStateBitmapPath(Context context, String romPath)
	{
		return getUndoSaveStatePath(context, romPath) + ".png";
	}

	public static String getCheatPath(String romPath)
	{
		return getBasePath(romPath) + ".cht";
	}
}
