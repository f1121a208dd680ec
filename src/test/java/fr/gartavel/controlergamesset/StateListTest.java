/*
 * Drives StateListActivity from a running game to save, load, undo, delete and reset states,
 * checking the results in work RAM and in the list's rows. pick opens the screen through
 * Games.openScreen, clicks a row and hands the result back through Games.returnFrom; a row that
 * cannot be used leaves the screen open instead. The tests move pad 1's square with moveRight so
 * that saved and current positions differ, then tell which state came back from the square's x.
 */
package fr.gartavel.controlergamesset;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.common.BitmapUtil;
import com.dormevex.common.StateListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StateListTest
{
	// Rows of the load list: Startup, Undo, then the ten slots.
	private static final int ROW_STARTUP = 0;
	/**
	 * Filled slots therefore start at row 2 in load mode, while save mode starts with Slot 1 at
	 * row 0.
	 */
	private static final int ROW_UNDO = 1;
	private static final int ROW_SLOT1 = 2;
	/**
	 * The square's x right after start or reset; tests wait for it before moving so that every
	 * later x is known.
	 */
	private static final int BOOT_X = 64;

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/** Holds right until the square has moved at least this far, then lets go. */
	private static int moveRight(ActivityController<SnesActivity> game, int distance)
	{
		final int from = Games.ramByte(Games.RAM_SQUARE_X);
		game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		Games.waitFor(() -> Games.ramByte(Games.RAM_SQUARE_X) >= from + distance);
		game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Waiting for pad 0 makes sure the key-up reached the engine, so the x returned stays put;
		// it may pass from + distance, as frames run before the release: from 64 with distance 20
		// it waits for at least 84 and may return 86.
		Games.waitForPad(0);
		return Games.ramByte(Games.RAM_SQUARE_X);
	}

	private static ListView list(ActivityController<StateListActivity> screen)
	{
		return (ListView)screen.get().findViewById(R.id.listView_state);
	}

	/** Opens the state list from the menu, picks a row, and brings the result back. */
	private static void pick(ActivityController<SnesActivity> game, int menuId, int row)
	{
		ActivityController<StateListActivity> screen = Games.openScreen(game, menuId, StateListActivity.class);
		shadowOf(list(screen)).performItemClick(row);
		// A finishing screen shows the row could be used; an unusable row would leave the screen
		// open with no result to return.
		assertTrue(screen.get().isFinishing());
		Games.returnFrom(game, screen);
	}

	@Test
	public void savedStateComesBackOnLoadWithItsThumbnailAndTime() throws Exception
	{
		ActivityController<SnesActivity> game = Games.start(Games.writeRom(mFolder.getRoot(), "game.smc"));
		Games.waitFor(() -> Games.ramByte(Games.RAM_SQUARE_X) == BOOT_X);
		final int saved = moveRight(game, 20);
		// In save mode row 0 is Slot 1, as the toast confirms.
		pick(game, R.id.menu_main_savestate, 0);
		assertEquals("Saved to Slot 1.", ShadowToast.getTextOfLatestToast());

		// Moving on again makes the square's x differ from the saved one, so the later load
		// visibly moves it back.
		moveRight(game, 20);
		ActivityController<StateListActivity> screen = Games.openScreen(game, R.id.menu_main_loadstate, StateListActivity.class);
		View row = list(screen).getChildAt(ROW_SLOT1);
		Bitmap thumbnail = ((BitmapDrawable)((ImageView)row.findViewById(R.id.imageView_state_image)).getDrawable()).getBitmap();
		// The thumbnail keeps a 256 by 224 size.
		assertEquals(256, thumbnail.getWidth());
		assertEquals(224, thumbnail.getHeight());
		// A filled slot shows its time instead of "Empty".
		assertNotEquals("Empty", ((TextView)row.findViewById(R.id.textView_state_time)).getText().toString());
		shadowOf(list(screen)).performItemClick(ROW_SLOT1);
		Games.returnFrom(game, screen);

		assertEquals("Slot 1 loaded.", ShadowToast.getTextOfLatestToast());
		assertEquals(saved, Games.ramByte(Games.RAM_SQUARE_X));
		game.pause().stop().destroy();
	}

	@Test
	public void reopenedGameOffersTheLastAutoSaveAsStartupAndALoadCanBeUndone() throws Exception
	{
		File rom = Games.writeRom(mFolder.getRoot(), "game.smc");
		ActivityController<SnesActivity> game = Games.start(rom);
		Games.waitFor(() -> Games.ramByte(Games.RAM_SQUARE_X) == BOOT_X);
		// Closing the game after the move leaves an auto-save that the reopened game offers as its
		// Startup row; loading it brings back this x, and loading Undo then returns to the state
		// before that load, at BOOT_X.
		final int left = moveRight(game, 30);
		game.pause().stop().destroy();

		game = Games.start(rom);
		Games.waitFor(() -> Games.ramByte(Games.RAM_SQUARE_X) == BOOT_X);
		pick(game, R.id.menu_main_loadstate, ROW_STARTUP);
		assertEquals("Startup loaded.", ShadowToast.getTextOfLatestToast());
		assertEquals(left, Games.ramByte(Games.RAM_SQUARE_X));

		pick(game, R.id.menu_main_loadstate, ROW_UNDO);
		assertEquals("Undo loaded.", ShadowToast.getTextOfLatestToast());
		assertEquals(BOOT_X, Games.ramByte(Games.RAM_SQUARE_X));
		game.pause().stop().destroy();
	}

	@Test
	public void deleteFromTheContextMenuEmptiesTheRow() throws Exception
	{
		ActivityController<SnesActivity> game = Games.start(Games.writeRom(mFolder.getRoot(), "game.smc"));
		// Row 1 in save mode is Slot 2, which the load list shows at ROW_SLOT1 + 1.
		pick(game, R.id.menu_main_savestate, 1);

		ActivityController<StateListActivity> screen = Games.openScreen(game, R.id.menu_main_loadstate, StateListActivity.class);
		ListView list = list(screen);
		TextView time = (TextView)list.getChildAt(ROW_SLOT1 + 1).findViewById(R.id.textView_state_time);
		// A filled row's time text is enabled; after the delete it reads "Empty", is disabled, and
		// clicking the row leaves the screen open.
		assertTrue(time.isEnabled());
		list.showContextMenuForChild(list.getChildAt(ROW_SLOT1 + 1));
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
		// Idles the main looper so that the deletion has run before the row is read again.
		shadowOf(Looper.getMainLooper()).idle();

		// The row is looked up again rather than reusing the old TextView.
		time = (TextView)list.getChildAt(ROW_SLOT1 + 1).findViewById(R.id.textView_state_time);
		assertEquals("Empty", time.getText().toString());
		assertFalse(time.isEnabled());
		shadowOf(list).performItemClick(ROW_SLOT1 + 1);
		assertFalse(screen.get().isFinishing());
		game.pause().stop().destroy();
	}

	@Test
	public void emptyRowInLoadModeShowsTheBlankThumbnailAndCannotBePicked() throws Exception
	{
		ActivityController<SnesActivity> game = Games.start(Games.writeRom(mFolder.getRoot(), "game.smc"));
		ActivityController<StateListActivity> screen = Games.openScreen(game, R.id.menu_main_loadstate, StateListActivity.class);
		ImageView image = (ImageView)list(screen).getChildAt(ROW_SLOT1).findViewById(R.id.imageView_state_image);
		Bitmap blank = ((BitmapDrawable)image.getDrawable()).getBitmap();
		// An empty slot shows a bitmap equal to the one BitmapUtil.createBlankBitmap builds.
		assertTrue(blank.sameAs(BitmapUtil.createBlankBitmap()));

		shadowOf(list(screen)).performItemClick(ROW_SLOT1);
		assertFalse(screen.get().isFinishing());
		game.pause().stop().destroy();
	}

	@Test
	public void resetFromTheMenuRestartsTheGame() throws Exception
	{
		ActivityController<SnesActivity> game = Games.start(Games.writeRom(mFolder.getRoot(), "game.smc"));
		Games.waitFor(() -> Games.ramByte(Games.RAM_SQUARE_X) == BOOT_X);
		moveRight(game, 20);
		shadowOf(game.get()).clickMenuItem(R.id.menu_main_reset);
		// After the move, a reset must bring the square back to BOOT_X.
		Games.waitFor(() -> Games.ramByte(Games.RAM_SQUARE_X) == BOOT_X);
		game.pause().stop().destroy();
	}
}
