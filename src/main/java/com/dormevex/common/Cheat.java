package com.dormevex.common;

import com.dormevex.engine.EmuEngine;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The cheat codes of one ROM, kept in a file beside its states, one code a line behind its tick
 * ('1 7E000010' or '0 7E000010').
 */
public class Cheat
{
	public static class CheatCode
	{
		public String code;
		public boolean enabled;
	}

	private ArrayList<CheatCode> mList = new ArrayList<CheatCode>();
	private String mPath = null;

	/**
	 * Reads the ROM's codes. With apply set, the ticked ones go to the engine.
	 */
	public void init(String romPath, boolean apply)
	{
		mList.clear();
		mPath = SaveFileName.getCheatPath(romPath);
		try {
			BufferedReader reader = new BufferedReader(new FileReader(mPath));
			String line;
			while( (line = reader.readLine()) != null ){
				// A line needs the tick, one separator and at least one character of code; empty
				// lines and a bare tick are skipped.
				if( line.length() > 2 ){
					CheatCode item = new CheatCode();
					// Any first character other than '1' reads as unticked. substring(2) drops the
					// separator without looking at it.
					item.enabled = line.charAt(0) == '1';
					item.code = line.substring(2);
					mList.add(item);
				}
			}
			reader.close();
		}
		catch( IOException e ){
			// No file yet: no codes.
		}

		if( apply ){
			for( CheatCode item : mList ){
				if( item.enabled ){
					EmuEngine.addCheatCode(item.code);
				}
			}
		}
	}

	/**
	 * Takes the codes off the engine. With save set, the list is written first. A second call
	 * does nothing until the next init.
	 */
	public void uninit(boolean save)
	{
		if( mPath != null && save ){
			try {
				FileWriter writer = new FileWriter(mPath);
				for( CheatCode item : mList ){
					// Same layout as init reads, so a written list reads back unchanged.
					writer.write((item.enabled ? "1 " : "0 ") + item.code + "\n");
				}
				writer.close();
			}
			catch( IOException e ){
			}
		}
		// The engine's codes are cleared even when no path is set or the write failed.
		EmuEngine.clearCheatCode();
		mList.clear();
		mPath = null;
	}

	public int getCount()
	{
		return mList.size();
	}

	public CheatCode getCheatCode(int index)
	{
		return mList.get(index);
	}

	/**
	 * Only the list changes; the engine gets the code at the next init with apply set.
	 */
	public void addCheatCode(String code)
	{
		CheatCode item = new CheatCode();
		item.code = code;
		item.enabled = true;
		mList.add(item);
	}

	/**
	 * An index outside the list throws IndexOutOfBoundsException.
	 */
	public void removeCheatCode(int index)
	{
		mList.remove(index);
	}
}
