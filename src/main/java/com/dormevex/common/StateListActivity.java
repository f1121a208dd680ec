/*
 * Shows the save-state slots for the opened ROM and returns the user's pick to the calling
 * activity. onCreate reads the save or load mode and the ROM path from the intent. makeStateList
 * then fills mStateList with StateItem entries, which StateAdapter renders and every handler
 * indexes by list position. A tap returns the entry's name and id with RESULT_OK. A long-press
 * menu deletes an entry's files in place, and onDestroy recycles the thumbnails.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.engine.EmuEngine;

import fr.gartavel.controlergamesset.R;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;

public class StateListActivity extends Activity implements AdapterView.OnItemClickListener
{
	// Parameter of intent
	public static final String INTENT_SAVEPATH = "path";
	public static final String INTENT_SAVE = "save";

	// Result of intent
	public static final String INTENT_STATENAME = "state_name";
	public static final String INTENT_STATEID = "state_id";
	
	public static final int STATEID_ERROR = -100;
	/**
	 * Negative ids mark the non-numbered entries, while numbered slots use 0 through 9, so the two
	 * never collide.
	 */
	public static final int STATEID_PREV = -1;
	public static final int STATEID_UNDO = -2;

	/**
	 * Shared by the adapter and deleteState; list order equals row position, so a row position
	 * indexes this list directly.
	 */
	private ArrayList<StateItem> mStateList = new ArrayList<StateItem>();
	private StateAdapter mAdapter;
	
	private boolean mSave;
	private String mRomPath;

	/**
	 * Shared placeholder given to every item without a readable thumbnail; deleteState compares
	 * against it so it does not recycle it there.
	 */
	private Bitmap mEmptyBitmap;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Initialization
		mAdapter = null;
		mSave = false;
		mRomPath = null;
		mEmptyBitmap = null;

		setContentView(R.layout.statelist);

		// Setup styles
		setStyles();
		
		// Create blank bitmap
		mEmptyBitmap = BitmapUtil.createBlankBitmap();

		// Create state list
		Intent intent = getIntent();
		// Defaults to load mode when the extra is absent.
		mSave = intent.getBooleanExtra(INTENT_SAVE, false);
		setTitle(getString(mSave ? R.string.title_statelist_save : R.string.title_statelist_load));

		mRomPath = intent.getStringExtra(INTENT_SAVEPATH);
		// Must run after mEmptyBitmap is created, because createStateItem falls back to it. It
		// must also run before the adapter is built, so the list is complete when the view first
		// asks for rows.
		makeStateList(mRomPath);
		mAdapter = new StateAdapter(this);

		ListView listView = (ListView)findViewById(R.id.listView_state);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		// Registering the activity routes long-presses on a row to onCreateContextMenu and then
		// onContextItemSelected.
		listView.setOnCreateContextMenuListener(this);
	}

	@Override
	public void onDestroy()
	{
		// Free bitmaps
		if( mStateList != null ){
			for( int i = 0; i < mStateList.size(); i++ ){
				// Releases each item's thumbnail when the screen goes away.
				final Bitmap bmp = mStateList.get(i).bitmap;
				if( bmp != null ){
					bmp.recycle();
				}
			}
		}
		super.onDestroy();
	}

	private void setStyles()
	{
		// Applies the stored orientation preference, or leaves orientation to the system when none
		// is stored.
		setRequestedOrientation(EmuPreferences.getInt(this, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
	}


	private void makeStateList(String romPath)
	{
		// With no ROM open the list stays empty and the screen shows no rows.
		if( !EmuEngine.isOpened() ){
			return;
		}

		// Prev save
		if( !mSave ){
			// Prev auto-save
			StateItem item = createStateItem(STATEID_PREV, SaveFileName.getPrevAutoSaveStatePath(romPath), SaveFileName.getPrevAutoSaveBitmapPath(romPath));
			// In load mode the previous auto-save and undo entries take positions 0 and 1. Save
			// mode omits them, so only numbered slots can be written.
			mStateList.add(item);
			
			// Undo save
			item = createStateItem(STATEID_UNDO, SaveFileName.getUndoSaveStatePath(StateListActivity.this, romPath), SaveFileName.getUndoSaveStateBitmapPath(StateListActivity.this, romPath));
			mStateList.add(item);
		}

		// Normal save
		for( int i = 0; i < 10; i++ ){
			// Slots 0 to 9 follow, at positions 2 to 11 in load mode or 0 to 9 in save mode.
			StateItem item = createStateItem(i, SaveFileName.getSaveStatePath(romPath, i), SaveFileName.getSaveStateBitmapPath(romPath, i));
			mStateList.add(item);
		}
	}

	private StateItem createStateItem(int id, String saveFilePath, String bitmapFilePath)
	{
		StateItem item = new StateItem();
		item.id = id;
		item.saveFilePath = saveFilePath;
		item.bitmapFilePath = bitmapFilePath;

		File saveFile = new File(item.saveFilePath);

		// Set name
		switch( id ){
		default:
			// Names are 1-based: id 3 becomes the slot title followed by 4, while id 0 takes its
			// own string resource instead of appending 1.
			if( id > 0 ){
				item.name = getString(R.string.title_state_slot) + (id + 1);
			}else{
				item.name = getString(R.string.title_state_slot1);
			}
			break;
		case STATEID_PREV:
			item.name = getString(R.string.title_state_startup);
			break;
		case STATEID_UNDO:
			item.name = getString(R.string.title_state_undo);
			break;
		}

		// Bitmap
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Keeps the file's pixel size instead of density scaling before cropping.
			opt.inScaled = false;
			// Any exception while decoding, cropping or recycling is swallowed, and the null check
			// below then supplies the placeholder.
			Bitmap orgBmp = BitmapFactory.decodeFile(item.bitmapFilePath, opt);
			item.bitmap = BitmapUtil.getCroppedBitmap(orgBmp);
			orgBmp.recycle();
		}
		catch( Exception e ){
		}
		if( item.bitmap == null ){
			item.bitmap = mEmptyBitmap;
		}
		// Emptiness depends only on the state file; a leftover thumbnail without a state file
		// still shows as empty.
		if( !saveFile.exists() ){
			item.empty = true;
			item.time = getString(R.string.title_state_empty);
		}else{
			item.empty = false;
			item.time = getStateTime(saveFile);
		}

		return item;
	}

	private String getStateTime(File file)
	{
		Date d = new Date(file.lastModified());
		// Uses the default-locale date and time styles, joined by one space.
		return DateFormat.getDateInstance().format(d) + " " + DateFormat.getTimeInstance().format(d);
	}
	
	//-- AdapterView.OnItemClickListener
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ListView listView = (ListView)parent;
		
		StateItem item = (StateItem)listView.getItemAtPosition(position);
		// Saving may target any entry, including empty ones. Loading ignores taps on empty entries
		// and leaves the activity open.
		if( mSave || !item.empty ){
			Intent intent = new Intent();
			intent.putExtra(INTENT_STATENAME, item.name);
			intent.putExtra(INTENT_STATEID, item.id);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	//-- OnCreateContextMenuListener
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		// Create context menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.statelist_ctx, menu);
	}

	//-- Context menu click
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu info carries the position of the long-pressed row, which matches the mStateList
		// index.
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {

		case R.id.menu_statelist_delete:
			deleteState(info.position);
			break;

		default:
			break;
		}
		
		return super.onContextItemSelected(item);
	}
	
	private void deleteState(int position)
	{
		StateItem item = mStateList.get(position);
		// Empty entries and the previous auto-save entry cannot be deleted; the undo entry and
		// numbered slots can.
		if( item.empty || item.id == STATEID_PREV ){
			return;
		}
		
		// Clear bitmap
		if( item.bitmap != null && !item.bitmap.equals(mEmptyBitmap) ){
			item.bitmap.recycle();
			item.bitmap = mEmptyBitmap;
		}

		// Delete save file
		File saveFile = new File(item.saveFilePath);
		// Delete results are not checked; the item is marked empty regardless.
		saveFile.delete();

		// Delete bitmap file
		saveFile = new File(item.bitmapFilePath);
		saveFile.delete();

		// Change status
		item.empty = true;
		item.time = getString(R.string.title_state_empty);
		
		// Update list
		mAdapter.notifyDataSetChanged();
	}


	//-- Adapter
	public class StateAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public StateAdapter(Context context)
		{
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		}

		public int getCount()
		{
			return mStateList.size();
		}

		public Object getItem(int position)
		{
			return mStateList.get(position);
		}

		public long getItemId(int position)
		{
			// Positions double as ids since entries are never reordered or removed.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled row views are reused; only new rows are inflated.
			if( convertView == null ){
				convertView = mInflater.inflate(R.layout.statelist_item, null);
			}

			StateItem item = mStateList.get(position);

			// Image
			ImageView imageState = (ImageView)convertView.findViewById(R.id.imageView_state_image);
			imageState.setImageBitmap(item.bitmap);

			// Name
			TextView textName = (TextView)convertView.findViewById(R.id.textView_state_name);
			textName.setText(item.name);
			// Disabled text shows empty entries greyed out.
			textName.setEnabled(!item.empty);

			// Time
			TextView textTime = (TextView)convertView.findViewById(R.id.textView_state_time);
			textTime.setText(item.time);
			textTime.setEnabled(!item.empty);

			return convertView;
		}
	}


	class StateItem
	{
		/**
		 * 0 to 9 for numbered slots, or STATEID_PREV or STATEID_UNDO.
		 */
		public int id;

		public boolean empty;
		public String name;
		public String time;
		public String saveFilePath;
		public String bitmapFilePath;

		public Bitmap bitmap;
	}

}
