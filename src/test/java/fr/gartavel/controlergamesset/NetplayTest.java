/*
 * Runs two SnesActivity instances in one process to check netplay: player 1 hosts, player 2 joins,
 * and the two must pair, run merged pads, pause together and tell the guest when the host
 * disconnects. A second test checks that games with different ROMs never pair, that cancelling
 * raises no toast, and that with the wlan0 link down hosting fails with a toast. The last test
 * drives FileTransfer directly over loopback. The activities get no window focus from a window
 * manager here, so the local waitFor gives or takes each game's focus as its dialogs show and
 * hide, and mDialogShows remembers what it last gave.
 */
package fr.gartavel.controlergamesset;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.dormevex.engine.EmuEngine;
import com.dormevex.network.FileTransfer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two games in one run, on the Wi-Fi of the stand-in: player 1 hosts, player 2 joins.
 */
@RunWith(RobolectricTestRunner.class)
public class NetplayTest
{
	/**
	 * Rows of the player list in the netplay dialog.
	 */
	private static final int PLAYER1 = 0;
	private static final int PLAYER2 = 1;

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Boolean.valueOf returns the same cached TRUE or FALSE objects that autoboxing stores, so the
	 * identity test in waitFor works; a missing entry is null, which never matches, so each game
	 * gets a focus call on the first pass.
	 */
	private final Map<Activity, Boolean> mDialogShows = new HashMap<Activity, Boolean>();

	/**
	 * A dialog's context may be a wrapper around the activity, so base contexts are unwrapped
	 * until the game or a non-wrapper is reached; returns the first showing dialog of this game,
	 * or null.
	 */
	private static Dialog showing(ActivityController<SnesActivity> game)
	{
		for( Dialog dialog : ShadowDialog.getShownDialogs() ){
			Context context = dialog.getContext();
			while( context instanceof ContextWrapper && context != game.get() ){
				context = ((ContextWrapper)context).getBaseContext();
			}
			if( dialog.isShowing() && context == game.get() ){
				return dialog;
			}
		}
		return null;
	}

	/**
	 * Runs the main looper until the condition holds, taking a game's window focus while one of
	 * its dialogs shows, as the window manager does.
	 */
	@SafeVarargs
	private final void waitFor(BooleanSupplier condition, ActivityController<SnesActivity>... games)
	{
		Games.waitFor(() -> {
			for( ActivityController<SnesActivity> game : games ){
				final boolean shows = showing(game) != null;
				// Focus changes only when the showing state changes, so each show or hide gives a
				// game exactly one windowFocusChanged call.
				if( mDialogShows.get(game.get()) != Boolean.valueOf(shows) ){
					mDialogShows.put(game.get(), shows);
					game.windowFocusChanged(!shows);
				}
			}
			return condition.getAsBoolean();
		});
	}

	private void choosePlayer(ActivityController<SnesActivity> game, int player)
	{
		shadowOf(game.get()).clickMenuItem(R.id.menu_main_netplay);
		// A condition that is already true runs a single pass, which takes the game's focus for
		// the player dialog before a row is clicked.
		waitFor(() -> true, game);
		shadowOf((AlertDialog)showing(game)).clickOnItem(player);
	}

	private void cancel(ActivityController<SnesActivity> game)
	{
		((AlertDialog)showing(game)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	/** Both games leave before either closes the engine that they share. */
	private static void close(ActivityController<SnesActivity> host, ActivityController<SnesActivity> guest)
	{
		host.pause();
		guest.pause();
		host.stop().destroy();
		guest.stop().destroy();
	}

	@Test
	public void playersConnectSyncPlayInLockstepPauseTogetherAndDisconnect() throws Exception
	{
		File rom = Games.writeRom(mFolder.getRoot(), "game.smc");
		ActivityController<SnesActivity> host = Games.start(rom);
		ActivityController<SnesActivity> guest = Games.start(rom);
		choosePlayer(host, PLAYER1);
		choosePlayer(guest, PLAYER2);
		// After both have chosen, the latest dialog is a progress dialog while the two look for
		// each other.
		assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);

		// Connected and synced, both leave their dialogs and run the merged pads.
		waitFor(() -> showing(host) == null && showing(guest) == null, host, guest);
		host.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
		guest.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		// The host's Start lands on pad 1's bit and the guest's A on pad 2's bit; the engine must
		// see both bits at once.
		waitFor(() -> Games.ramInt(Games.RAM_PAD) == (EmuEngine.EMU_PAD1_BUTTON_PRESS_START | EmuEngine.EMU_PAD2_BUTTON_PRESS_A), host, guest);

		// Fast forward is refused during netplay with a toast.
		shadowOf(host.get()).clickMenuItem(R.id.menu_main_fastforward);
		assertEquals(host.get().getString(R.string.msg_net_set_speed), ShadowToast.getTextOfLatestToast());

		// A pause on the guest's side stops the host too.
		guest.windowFocusChanged(false);
		// The first 300 ms let the guest's pause reach the host; the frame count must then stay
		// the same over the next 300 ms.
		Games.run(300);
		final int frames = Games.ramInt(Games.RAM_FRAMES);
		Games.run(300);
		assertEquals(frames, Games.ramInt(Games.RAM_FRAMES));
		guest.windowFocusChanged(true);
		waitFor(() -> Games.ramInt(Games.RAM_FRAMES) > frames, host, guest);

		shadowOf(host.get()).clickMenuItem(R.id.menu_main_netdisconnect);
		// The guest's toast joins the disconnected message and the by-peer reason with a newline.
		final String left = guest.get().getString(R.string.msg_net_disconnected) + "\n"
				+ guest.get().getString(R.string.msg_net_error_disconnected_by_peer);
		waitFor(() -> ShadowToast.showedToast(left), host, guest);
		close(host, guest);
	}

	@Test
	public void anotherRomNeverMatchesCancelIsQuietAndNoWifiFails() throws Exception
	{
		ActivityController<SnesActivity> host = Games.start(Games.writeRom(mFolder.getRoot(), "game.smc"));
		choosePlayer(host, PLAYER1);
		ActivityController<SnesActivity> guest = Games.start(Games.writeRom(mFolder.getRoot(), "other.smc"));
		choosePlayer(guest, PLAYER2);
		// Toasts are counted before the 2 s wait; afterwards both player dialogs still show, so
		// the two ROMs did not pair.
		final int toasts = ShadowToast.shownToastCount();
		Games.run(2000);
		assertNotNull(showing(host));
		assertNotNull(showing(guest));

		cancel(host);
		cancel(guest);
		waitFor(() -> showing(host) == null && showing(guest) == null, host, guest);
		Games.run(1000);
		// Cancelling must raise no toast: the count is unchanged a second later.
		assertEquals(toasts, ShadowToast.shownToastCount());

		// The ip command takes wlan0 down; the finally block brings the link back up even when the
		// wait fails, so the later close and other tests have it again.
		Runtime.getRuntime().exec(new String[]{ "ip", "link", "set", "wlan0", "down" }).waitFor();
		try {
			choosePlayer(host, PLAYER1);
			waitFor(() -> ShadowToast.showedToast(host.get().getString(R.string.msg_net_connection_fail)), host);
		}
		finally {
			Runtime.getRuntime().exec(new String[]{ "ip", "link", "set", "wlan0", "up" }).waitFor();
		}
		close(host, guest);
	}

	@Test
	public void fileTransferWaitsForALateListenerAndGivesUpOnASilentPeer() throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Binding port 0 gets a free port from the system; the socket is closed so that the late
		// server can bind the same port a second later.
		ServerSocket free = new ServerSocket(0);
		final int port = free.getLocalPort();
		free.close();
		ExecutorService threads = Executors.newCachedThreadPool();
		Future<?> late = threads.submit(() -> {
			Thread.sleep(1000);
			try( ServerSocket server = new ServerSocket(port); Socket peer = server.accept() ){
				peer.getOutputStream().write(new byte[]{ 1, 2, 3 });
			}
			return null;
		});
		FileTransfer receiver = new FileTransfer();
		// connect must succeed within its 5000 ms although nothing listens for the first second.
		assertTrue(receiver.connect(loopback, port, 5000));
		assertTrue(receiver.receiveFile(new FileOutputStream(mFolder.newFile()), 3));
		receiver.close();
		// late.get rethrows any failure of the server thread.
		late.get();

		FileTransfer listener = new FileTransfer();
		assertTrue(listener.createServerSocket());
		// The silent socket connects but never writes; receiveFile on another thread must return
		// false within 5 s, and get throws a TimeoutException if it is still waiting.
		try( Socket silent = new Socket(loopback, listener.getServerSocketPort()) ){
			assertTrue(listener.accept(5000));
			Future<Boolean> received = threads.submit(() -> listener.receiveFile(new FileOutputStream(mFolder.newFile()), 3));
			assertFalse(received.get(5, TimeUnit.SECONDS));
		}
		listener.close();
		threads.shutdown();
	}
}
