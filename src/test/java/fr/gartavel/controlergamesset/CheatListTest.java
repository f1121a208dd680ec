/*
 * Drives the cheat list screen of a running game: it adds codes through the add dialog, checks
 * that a rejected code raises a toast and a blank one adds nothing, clicks one row and deletes
 * another through the context menu, then returns to the game. After the return, the game's work
 * RAM must show the effect of CODE_X on pad 1's square and none of the other two codes, and the
 * netplay menu must refuse to start while cheats are on. The add helper and the test share one
 * screen controller.
 */
package fr.gartavel.controlergamesset;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.dormevex.common.CheatListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheatListTest
{
	// Codes that pin pad 1's square: its x, its y, its colour.
	private static final String CODE_X = "7E001080";
	private static final String CODE_Y = "7E001130";
	private static final String CODE_COLOUR = "7E001202";

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Opens the add dialog from the screen's menu, types the code into the dialog's custom view
	 * (an EditText) and presses OK; idling the main looper lets the list update or the toast run
	 * before the caller checks either.
	 */
	private static void add(ActivityController<CheatListActivity> screen, String code)
	{
		shadowOf(screen.get()).clickMenuItem(R.id.menu_cheatlist_add);
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)shadowOf(dialog).getView()).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tickedCodesApplyWhenTheListReturnsAndKeepNetplayOff() throws Exception
	{
		ActivityController<SnesActivity> game = Games.start(Games.writeRom(mFolder.getRoot(), "game.smc"));
		ActivityController<CheatListActivity> screen = Games.openScreen(game, R.id.menu_main_cheat, CheatListActivity.class);
		ListView list = (ListView)screen.get().findViewById(R.id.listView_cheat);
		add(screen, CODE_X);
		add(screen, CODE_Y);
		add(screen, CODE_COLOUR);
		// An eight-character code that the screen rejects: it must raise the invalid-cheat toast
		// and add no row.
		add(screen, "12345678");
		assertEquals(screen.get().getString(R.string.msg_cheat_invalid), ShadowToast.getTextOfLatestToast());
		// An empty entry adds no row either, so the three valid codes leave a count of 3.
		add(screen, "");
		assertEquals(3, list.getCount());

		// Clicking row 1 (CODE_Y) changes its tick; the check at RAM_SQUARE_X + 1 later shows that
		// this code no longer applies.
		shadowOf(list).performItemClick(1);
		// A long press on row 2 (CODE_COLOUR) opens the context menu, whose first item removes the
		// row, leaving two.
		list.showContextMenuForChild(list.getChildAt(2));
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getCount());
		screen.get().onBackPressed();
		Games.returnFrom(game, screen);

		// Waits for the pinned x first, then runs 100 ms more and checks again, so the value is
		// shown to stay pinned rather than passing through once.
		Games.waitFor(() -> Games.ramByte(Games.RAM_SQUARE_X) == 0x80);
		Games.run(100);
		assertEquals(0x80, Games.ramByte(Games.RAM_SQUARE_X));
		assertNotEquals(0x30, Games.ramByte(Games.RAM_SQUARE_X + 1));
		assertNotEquals(2, Games.ramByte(Games.RAM_SQUARE_X + 2));

		// Netplay must refuse with a toast while a cheat is active.
		shadowOf(game.get()).clickMenuItem(R.id.menu_main_netplay);
		assertEquals(game.get().getString(R.string.msg_net_error_cheat), ShadowToast.getTextOfLatestToast());
		game.pause().stop().destroy();
	}
}
