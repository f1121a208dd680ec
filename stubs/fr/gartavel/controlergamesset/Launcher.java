/*
 * STAND-IN for the Android host that starts the app, run as
 *   mvn -q test -Dtest=Launcher -Drom=FILE [-Dseconds=N] [-Dshot=PNG]
 * It does the host's part only: opens SnesActivity on the ROM as a file: URI with ACTION_VIEW,
 * gives it window focus, runs the main looper for the seconds asked (taking focus away while a
 * dialog shows), prints each toast, draws the window to the PNG, then closes the activity.
 */
package fr.gartavel.controlergamesset;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	private int mToasts = 0;

	private void printToasts()
	{
		while( mToasts < ShadowToast.shownToastCount() ){
			mToasts++;
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void launch() throws Exception
	{
		final String rom = System.getProperty("rom");
		if( rom == null ){
			throw new IllegalArgumentException("give the ROM file with -Drom=FILE");
		}
		final long seconds = Long.getLong("seconds", 5);
		final File shot = new File(System.getProperty("shot", "target/screen.png")).getAbsoluteFile();

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(rom).getAbsoluteFile()));
		ActivityController<SnesActivity> controller = Robolectric.buildActivity(SnesActivity.class, intent).setup();
		printToasts();
		boolean focus = true;
		// On a device the system gives the window focus, and a showing dialog takes it; here both
		// are done by hand.
		controller.windowFocusChanged(true);

		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		final long end = System.currentTimeMillis() + seconds * 1000;
		while( System.currentTimeMillis() < end && !controller.get().isFinishing() ){
			while( !looper.isIdle() ){
				looper.runOneTask();
				printToasts();
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			final boolean dialogShows = dialog != null && dialog.isShowing();
			if( dialogShows == focus ){
				focus = !dialogShows;
				controller.windowFocusChanged(focus);
			}
			Thread.sleep(10);
		}
		System.out.println(controller.get().isFinishing() ? "the game has ended" : "ran " + seconds + " s");

		View decor = controller.get().getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		FileOutputStream out = new FileOutputStream(shot);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("window drawn to " + shot);

		controller.pause().stop().destroy();
	}
}
