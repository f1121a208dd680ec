package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.engine.EmuEngine;

import fr.gartavel.controlergamesset.R;

/**
 * Lists the cheat codes of a ROM: a tap ticks or unticks a code, the menu adds one, a long press
 * deletes one. Leaving the screen writes the list and returns a result.
 */
public class CheatListActivity extends Activity implements AdapterView.OnItemClickListener
{
	// Parameter of intent
	public static final String INTENT_ROMPATH = "path";

	private Cheat mCheat = new Cheat();
	private CheatAdapter mAdapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cheatlist);
		setTitle(R.string.title_cheatlist);

		// The list is only read here. The game applies it when this screen returns.
		mCheat.init(getIntent().getStringExtra(INTENT_ROMPATH), false);
		mAdapter = new CheatAdapter(this);

		ListView listView = (ListView)findViewById(R.id.listView_cheat);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		// A long press on a row opens the context menu, and its menu info carries the row's
		// position.
		listView.setOnCreateContextMenuListener(this);
	}

	/**
	 * Back always leaves through finish, which writes the list, even where this screen is the
	 * root of its task.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
	}

	@Override
	public void finish()
	{
		// Writes the file before the result goes back, since the game reads the file again on the
		// result. This also clears the engine's codes, which the game applies again then. A second
		// finish writes nothing, because uninit has dropped the path.
		mCheat.uninit(true);
		setResult(RESULT_OK);
		super.finish();
	}

	//-- AdapterView.OnItemClickListener
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Cheat.CheatCode item = mCheat.getCheatCode(position);
		// The item is the list's own object, so the flip is what finish writes.
		item.enabled = !item.enabled;
		mAdapter.notifyDataSetChanged();
	}

	//-- Options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.cheatlist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if( item.getItemId() == R.id.menu_cheatlist_add ){
			showAddDlg();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showAddDlg()
	{
		final EditText edit = new EditText(this);
		edit.setSingleLine();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_cheatlist_add);
		builder.setView(edit);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				final String code = edit.getText().toString().trim();
				// Only a code the engine takes goes in the list, ticked.
				if( code.length() == 0 || !EmuEngine.isValidCheatCode(code) ){
					Toast.makeText(CheatListActivity.this, R.string.msg_cheat_invalid, Toast.LENGTH_SHORT).show();
				}else{
					mCheat.addCheatCode(code);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		builder.show();
	}

	//-- OnCreateContextMenuListener
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		getMenuInflater().inflate(R.menu.cheatlist_ctx, menu);
	}

	//-- Context menu click
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		if( item.getItemId() == R.id.menu_cheatlist_delete ){
			// info.position indexes the list directly, since ids are positions and the list has no
			// header rows.
			mCheat.removeCheatCode(info.position);
			mAdapter.notifyDataSetChanged();
		}
		return super.onContextItemSelected(item);
	}


	//-- Adapter
	public class CheatAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public CheatAdapter(Context context)
		{
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			return mCheat.getCount();
		}

		public Object getItem(int position)
		{
			return mCheat.getCheatCode(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A reused row gets every field set below, so nothing of its earlier code shows.
			if( convertView == null ){
				convertView = mInflater.inflate(R.layout.cheatlist_item, null);
			}

			Cheat.CheatCode item = mCheat.getCheatCode(position);

			CheckBox checkEnabled = (CheckBox)convertView.findViewById(R.id.checkBox_cheat_enabled);
			checkEnabled.setChecked(item.enabled);

			TextView textCode = (TextView)convertView.findViewById(R.id.textView_cheat_code);
			textCode.setText(item.code);

			return convertView;
		}
	}
}
