/*
 * Checks the controller dialog's options against what the engine actually receives, read back from
 * work RAM through Games: turbo on A, latching L and R, the second on-screen pad, the hidden pad
 * and fast forward. Each test calls start first, which fills the shared fields mGame and mView;
 * tick and every touch depend on them. Touch points are given as parts of the view's width and
 * height, so the same constants hit the same buttons whatever size the view has.
 */
package fr.gartavel.controlergamesset;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

import com.dormevex.engine.EmuEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest
{
	// Rows of the controller dialog.
	private static final int ROW_HIDE_VPAD = 0;
	private static final int ROW_TURBO_A = 1;
	private static final int ROW_TOGGLE_LR = 5;
	private static final int ROW_PAD2 = 6;

	// Middles of on-screen buttons as parts of the view: pad 1 in the lower half, pad 2 above.
	private static final float A_X = 0.945f;
	private static final float PAD1_A_Y = 0.8f;
	private static final float PAD2_A_Y = 0.3f;
	private static final float L_X = 0.12f;
	private static final float PAD1_L_Y = 0.54f;

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private ActivityController<SnesActivity> mGame;
	private View mView;

	private void start() throws Exception
	{
		mGame = Games.start(Games.writeRom(mFolder.getRoot(), "game.smc"));
		mView = Games.gameView(mGame.get());
	}

	/** Ticks a row of the controller dialog, then closes it with OK. */
	private void tick(int row)
	{
		shadowOf(mGame.get()).clickMenuItem(R.id.menu_main_controller);
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// Focus is taken away while the dialog shows and given back after OK, as the window
		// manager would; the game stops emulating without window focus, so without the second call
		// no later frame would run.
		mGame.windowFocusChanged(false);
		shadowOf(dialog).clickOnItem(row);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mGame.windowFocusChanged(true);
	}

	@Test
	public void turboPulsesAHeldButton() throws Exception
	{
		start();
		Games.touch(mView, MotionEvent.ACTION_DOWN, A_X, PAD1_A_Y);
		Games.waitForPad(EmuEngine.EMU_PAD1_BUTTON_PRESS_A);
		// With turbo off a held A counts as one press: the count of new presses stays the same
		// over 300 ms.
		final int held = Games.ramInt(Games.RAM_PRESSES);
		Games.run(300);
		assertEquals(held, Games.ramInt(Games.RAM_PRESSES));

		tick(ROW_TURBO_A);
		// Every press the engine sees is a new pulse of the same held finger.
		Games.waitFor(() -> Games.ramInt(Games.RAM_PRESSES) >= held + 3);
		mGame.pause().stop().destroy();
	}

	@Test
	public void toggledLAndRLatchOnATapAndLetGoOnTheNext() throws Exception
	{
		start();
		tick(ROW_TOGGLE_LR);
		// One tap, down and up, latches L: 200 ms after the finger has left, the pad bits still
		// hold only L. The second tap lets it go, and the bits return to 0.
		Games.tap(mView, L_X, PAD1_L_Y);
		Games.waitForPad(EmuEngine.EMU_PAD1_BUTTON_PRESS_L);
		Games.run(200);
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_L, Games.ramInt(Games.RAM_PAD));
		Games.tap(mView, L_X, PAD1_L_Y);
		Games.waitForPad(0);
		mGame.pause().stop().destroy();
	}

	@Test
	public void secondPadPressesPadTwoAndAHiddenPadPressesNothing() throws Exception
	{
		start();
		tick(ROW_PAD2);
		// With the second pad shown, pad 2's A sits at 0.3 of the height, in the upper half, and
		// sends pad 2's bit rather than pad 1's.
		Games.touch(mView, MotionEvent.ACTION_DOWN, A_X, PAD2_A_Y);
		Games.waitForPad(EmuEngine.EMU_PAD2_BUTTON_PRESS_A);
		Games.touch(mView, MotionEvent.ACTION_UP, A_X, PAD2_A_Y);
		Games.waitForPad(0);

		tick(ROW_HIDE_VPAD);
		// Touching where pad 1's A was shown must send no bits; the 200 ms wait gives the engine
		// frames in which a press would have shown up.
		Games.touch(mView, MotionEvent.ACTION_DOWN, A_X, PAD1_A_Y);
		Games.run(200);
		assertEquals(0, Games.ramInt(Games.RAM_PAD));
		mGame.pause().stop().destroy();
	}

	@Test
	public void fastForwardRunsClearlyMoreFramesInTheSameTime() throws Exception
	{
		start();
		// Waits for the first frame so that the baseline count does not include start-up time.
		Games.waitFor(() -> Games.ramInt(Games.RAM_FRAMES) > 0);
		int from = Games.ramInt(Games.RAM_FRAMES);
		Games.run(1000);
		// Frames are counted over one second of wall time before and after fast forward; the
		// second count must be more than double the first, so 60 then 150 passes while 60 then 110
		// fails.
		final int normal = Games.ramInt(Games.RAM_FRAMES) - from;

		shadowOf(mGame.get()).clickMenuItem(R.id.menu_main_fastforward);
		from = Games.ramInt(Games.RAM_FRAMES);
		Games.run(1000);
		final int fast = Games.ramInt(Games.RAM_FRAMES) - from;
		assertTrue(normal + " then " + fast, fast > normal * 2);
		mGame.pause().stop().destroy();
	}
}
