/*
 * Checks SnesActivity on its own: opening a ROM draws frames into the game view, a file that is
 * not a ROM finishes the activity with an error toast, a failing frame ends it, hardware keys and
 * touches press pad 1, and emulation stops without window focus. Each test starts the game with
 * Games.start and reads the engine's state from its work RAM, waiting with Games.waitFor for the
 * state to change instead of assuming a frame has run right after a call.
 */
package fr.gartavel.controlergamesset;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dormevex.engine.EmuEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SnesActivityTest
{
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void opensRomRunsFramesIntoTheViewAndShowsTheLicenceToast() throws Exception
	{
		ActivityController<SnesActivity> game = Games.start(Games.writeRom(mFolder.getRoot(), "game.smc"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("invalid apk"));

		View view = Games.gameView(game.get());
		// The bitmap is sized once from the laid-out view and redrawn on each pass of the wait.
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// The middle of the picture turns from black to the game's background.
		Games.waitFor(() -> {
			view.draw(new Canvas(shot));
			// Samples half the width and a quarter of the height, so an 800 by 480 view is read at
			// (400, 120); masking with 0xffffff drops alpha, so only a colour other than black
			// ends the wait.
			return (shot.getPixel(view.getWidth() / 2, view.getHeight() / 4) & 0xffffff) != 0;
		});
		game.pause().stop().destroy();
	}

	@Test
	public void fileThatIsNoRomEndsTheActivityWithItsMessage() throws Exception
	{
		File file = mFolder.newFile("notes.txt");
		Files.write(file.toPath(), "not a game".getBytes());
		ActivityController<SnesActivity> game = Games.start(file);
		// The activity is already finishing when setup returns, so the failure is handled while it
		// starts.
		assertTrue(game.get().isFinishing());
		assertEquals(game.get().getString(R.string.msg_rom_open_error), ShadowToast.getTextOfLatestToast());
		game.pause().stop().destroy();
	}

	@Test
	public void frameErrorEndsEmulationAndTheActivity() throws Exception
	{
		ActivityController<SnesActivity> game = Games.start(Games.writeRom(mFolder.getRoot(), "game.smc"));
		// A nonzero x shows that frames are running before the ROM is closed under the game.
		Games.waitFor(() -> Games.ramByte(Games.RAM_SQUARE_X) != 0);
		// With no ROM the engine's frames fail.
		EmuEngine.closeROM();
		Games.waitFor(() -> game.get().isFinishing());
		game.pause().stop().destroy();
	}

	@Test
	public void hardwareKeysAndTouchesPressPadOne() throws Exception
	{
		ActivityController<SnesActivity> game = Games.start(Games.writeRom(mFolder.getRoot(), "game.smc"));
		game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
		game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		// Two keys held together give both pad 1 bits at once; their key-ups must clear the bits
		// to 0.
		Games.waitForPad(EmuEngine.EMU_PAD1_BUTTON_PRESS_START | EmuEngine.EMU_PAD1_BUTTON_PRESS_LEFT);
		game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START));
		game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		Games.waitForPad(0);

		// The on-screen A, at the right of pad 1's area in the lower half.
		Games.touch(Games.gameView(game.get()), MotionEvent.ACTION_DOWN, 0.945f, 0.8f);
		// The touch at these parts of the view must send only pad 1's A bit, and lifting the
		// finger clears it.
		Games.waitForPad(EmuEngine.EMU_PAD1_BUTTON_PRESS_A);
		Games.touch(Games.gameView(game.get()), MotionEvent.ACTION_UP, 0.945f, 0.8f);
		Games.waitForPad(0);
		game.pause().stop().destroy();
	}

	@Test
	public void emulationPausesWithoutWindowFocusAndResumesWithIt() throws Exception
	{
		ActivityController<SnesActivity> game = Games.start(Games.writeRom(mFolder.getRoot(), "game.smc"));
		game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Right is pressed and never released, so the square keeps moving while frames run; a
		// stopped x below therefore shows a pause and not a let-go.
		Games.waitFor(() -> Games.ramByte(Games.RAM_SQUARE_X) > 70);

		// 100 ms lets the pause take hold; the x read then must stay the same for the next 300 ms.
		game.windowFocusChanged(false);
		Games.run(100);
		final int x = Games.ramByte(Games.RAM_SQUARE_X);
		Games.run(300);
		assertEquals(x, Games.ramByte(Games.RAM_SQUARE_X));

		game.windowFocusChanged(true);
		// With focus back and right still held, the x must change again.
		Games.waitFor(() -> Games.ramByte(Games.RAM_SQUARE_X) != x);
		assertNotEquals(x, Games.ramByte(Games.RAM_SQUARE_X));
		game.pause().stop().destroy();
	}
}
