package fr.gartavel.controlergamesset;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dormevex.engine.EmuEngine;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs games as the host does, and reads the stand-in engine's work RAM through a saved state. */
final class Games
{
	// Work RAM of the stand-in's game: the pads of the last frame, new presses, frames, pad 1's square.
	static final int RAM_PAD = 0x00;
	/**
	 * ramInt reads four bytes from these offsets, ramByte one.
	 */
	static final int RAM_PRESSES = 0x08;
	static final int RAM_FRAMES = 0x0c;
	static final int RAM_SQUARE_X = 0x10;

	static File writeRom(File dir, String name) throws IOException
	{
		// 64 KiB seeded from the name: the same name always gives the same bytes, which lets two
		// games share one ROM or hold different ones.
		byte rom[] = new byte[0x10000];
		new Random(name.hashCode()).nextBytes(rom);
		File file = new File(dir, name);
		try( FileOutputStream out = new FileOutputStream(file) ){
			out.write(rom);
		}
		return file;
	}

	static ActivityController<SnesActivity> start(File rom)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom));
		ActivityController<SnesActivity> controller = Robolectric.buildActivity(SnesActivity.class, intent).setup();
		// Without window focus the emulation stays paused, so every test starts with it.
		controller.windowFocusChanged(true);
		return controller;
	}

	/** Runs the main looper until the condition holds. */
	static void waitFor(BooleanSupplier condition)
	{
		// Fails after 15 s rather than hanging the run.
		final long end = System.currentTimeMillis() + 15000;
		while( !condition.getAsBoolean() ){
			if( System.currentTimeMillis() > end ){
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// Lets wall-clock time pass so time-based conditions, such as run's, can come true.
			SystemClock.sleep(5);
		}
	}

	static void run(long millis)
	{
		final long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Picks a menu item of the game and builds the screen it starts, the game paused behind it. */
	static <T extends Activity> ActivityController<T> openScreen(ActivityController<SnesActivity> game, int menuId, Class<T> screen)
	{
		shadowOf(game.get()).clickMenuItem(menuId);
		// Pauses the game as starting another activity over it would.
		game.pause();
		return Robolectric.buildActivity(screen, shadowOf(game.get()).getNextStartedActivity()).setup();
	}

	/** Hands the finished screen's result back to the game, which then resumes. */
	static void returnFrom(ActivityController<SnesActivity> game, ActivityController<? extends Activity> screen)
	{
		Activity activity = screen.get();
		// Delivers the screen's result to the game as onActivityResult would after the screen
		// finishes.
		shadowOf(game.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		screen.pause().stop().destroy();
		game.resume();
		game.windowFocusChanged(true);
	}

	static byte[] ram()
	{
		try {
			// The RAM offsets index the saved state file's bytes directly.
			File state = File.createTempFile("ram", ".ss");
			EmuEngine.saveState(state.getPath());
			byte ram[] = Files.readAllBytes(state.toPath());
			state.delete();
			return ram;
		}
		catch( IOException e ){
			throw new AssertionError(e);
		}
	}

	static int ramInt(int offset)
	{
		byte ram[] = ram();
		// Little-endian: bytes 01 02 00 00 give 0x0201 = 513.
		return (ram[offset] & 0xff) | (ram[offset + 1] & 0xff) << 8 | (ram[offset + 2] & 0xff) << 16 | (ram[offset + 3] & 0xff) << 24;
	}

	static int ramByte(int offset)
	{
		return ram()[offset] & 0xff;
	}

	/** Waits until the engine has been given exactly these pad bits. */
	static void waitForPad(int bits)
	{
		waitFor(() -> ramInt(RAM_PAD) == bits);
	}

	/** A finger on the game view at a part (0..1) of its width and height. */
	static void touch(View view, int action, float x, float y)
	{
		// x and y are parts of the view, so 0.5 is its middle whatever its size.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x * view.getWidth(), y * view.getHeight(), 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void tap(View view, float x, float y)
	{
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	static View gameView(Activity activity)
	{
		// The game view is taken as the first child of the content frame.
		return ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}
}
