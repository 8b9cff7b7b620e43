/*
 * Drives the real Avg under Robolectric and checks the music room from outside. launch finds the
 * views by their position in the layout, and frames runs about a second of queued ticks. row and
 * tap read and click list items through the adapter. The tests cover locked and unlocked rows,
 * playback started by a tap, closing by Back or the close button, and a close that has to wait for
 * a running HTTP request.
 */
package net.torrario.avg.dc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The music room as Avg starts it: its rows, playing, closing. */
@RunWith(RobolectricTestRunner.class)
public class AvgTest {
	private Avg avg;
	private ViewGroup content;
	private ViewGroup screen;
	private ListView list;
	private View closeButton;

	private void launch() {
		avg = Robolectric.buildActivity(Avg.class).setup().get();
		content = (ViewGroup) avg.tcanvas.getParent();
		// Child 0 is the TCanvas, and child 1 is the music room's view added when the mode is
		// shown.
		screen = (ViewGroup) content.getChildAt(1);
		list = (ListView) screen.getChildAt(0);
		closeButton = ((ViewGroup) screen.getChildAt(1)).getChildAt(0);
		frames();
	}

	private static void frames() {
		// Idling one second on the paused looper runs about 30 frames of the 33 ms loop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private TextView row(int position) {
		return (TextView) ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0);
	}

	private void tap(int position) {
		list.performItemClick(null, position, position);
	}

	private void assertClosed() {
		// Once the screen has removed its view, only the canvas is left, and isFinishing turns
		// true through the frame loop's finish().
		assertEquals(1, content.getChildCount());
		assertTrue(avg.isFinishing());
	}

	@Test
	public void musicRoomListsTracksAndLocksUnboughtOnes() {
		launch();
		assertEquals(View.VISIBLE, screen.getVisibility());
		assertEquals(3, list.getCount());
		assertEquals("Opening", row(0).getText().toString());
		assertEquals("選択不可", row(1).getText().toString());
		assertEquals(0xff606060, row(1).getCurrentTextColor());
		assertEquals("Ending", row(2).getText().toString());
		assertEquals(20f, row(0).getTextSize(), 0f);
		// Each getView rebuilds the row from the flag, so the rows change without a relaunch.
		avg.authentication.bought = true;
		assertEquals("Town\nat night", row(1).getText().toString());
		assertEquals(0xffffffff, row(1).getCurrentTextColor());
	}

	private void assertPlays(MediaPlayer player, String file) throws Exception {
		ShadowMediaPlayer shadow = shadowOf(player);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
		assertTrue(player.isLooping());
		try (AssetFileDescriptor asset = avg.getAssets().openFd(file)) {
			assertEquals(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), shadow.getDataSource());
		}
	}

	@Test
	public void tappedTrackPlaysOnNextTickUnlessLockedOrSliding() throws Exception {
		// A 1000 ms duration lets the shadow players prepare, and the transform keys each asset by
		// its offset so that assertPlays can compare data sources.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		launch();
		tap(1);
		frames();
		assertTrue(avg.tmediaplayer.players.isEmpty());
		tap(0);
		// A tap only queues the track, and playback starts on the next tick.
		assertTrue(avg.tmediaplayer.players.isEmpty());
		frames();
		MediaPlayer first = avg.tmediaplayer.players.get(0);
		assertPlays(first, "bgm/bgm01.snd");

		avg.authentication.bought = true;
		tap(1);
		frames();
		// Switching tracks releases the old player on channel 0, which leaves it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		MediaPlayer second = avg.tmediaplayer.players.get(0);
		assertPlays(second, "bgm/bgm02.snd");

		closeButton.performClick();
		tap(2);
		frames();
		// Taps made after closing start nothing, so channel 0 still holds the second player.
		assertSame(second, avg.tmediaplayer.players.get(0));
		assertClosed();
	}

	@Test
	public void backKeyClosesTheScreen() {
		launch();
		avg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frames();
		assertClosed();
	}

	@Test
	public void closingDuringRequestWaitsForItsEnd() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// Port 0 picks a free port, and the peer holds the accepted connection until release, so
		// the request stays busy.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket socket = server.accept()) {
					release.await();
					socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nbgm".getBytes());
				} catch (Exception e) {
				}
			});
			peer.start();
			launch();
			File file = File.createTempFile("http", ".bin");
			file.deleteOnExit();
			assertTrue(avg.tHttp.get("http://127.0.0.1:" + server.getLocalPort() + "/", file));
			closeButton.performClick();
			frames();
			ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
			// While the request is running, closing shows a progress dialog and keeps the screen
			// open.
			assertTrue(dialog.isShowing());
			assertEquals("通信切断中", shadowOf(dialog).getMessage());
			assertEquals(View.VISIBLE, screen.getVisibility());
			assertFalse(avg.isFinishing());

			release.countDown();
			peer.join(5000);
			// Waits up to 5 s (500 × 10 ms) for the download thread to end before the next ticks
			// run.
			for (int i = 0; i < 500 && avg.tHttp.isBusy(); i++) {
				Thread.sleep(10);
			}
			frames();
			assertFalse(dialog.isShowing());
			assertClosed();
		}
	}
}
