/*
 * Hosts the game. onCreate lays a full-screen TCanvas in an AbsoluteLayout and builds the helpers
 * that other classes reach through avg(context). It then binds the store service, shows a TBgmMode
 * and starts a frame loop on the main looper. Each frame passes the last key from onKeyDown to
 * tBgmMode.tick and then clears it. The loop finishes the activity once tick returns false and the
 * mode is hidden, and onDestroy stops the loop, the players and the store link.
 */
package net.torrario.avg.dc2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * The start: lays the game canvas over the whole screen, opens the BGM mode and ticks it once a
 * frame until it closes.
 */
public class Avg extends Activity {

	/**
	 * About 30 frames a second, since 1000 / 33 is roughly 30.
	 */
	private static final int FrameMillis = 33;

	TCanvas tcanvas;
	Authentication authentication;
	THttp tHttp;
	TMediaPlayer tmediaplayer;
	TConnectStore tConnectStore;

	private TKey tKey;
	private TBgmMode tBgmMode;
	private Handler handler;

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			boolean running = tBgmMode.tick(tKey);
			// Clearing after the tick lets each press reach one tick only; a second press before
			// that tick overwrites the first.
			tKey.setKeyCode(KeyEvent.KEYCODE_UNKNOWN);
			if (!running && !tBgmMode.getVisibility()) {
				// The screen has closed.
				finish();
			} else {
				handler.postDelayed(this, FrameMillis);
			}
		}
	};

	static Avg avg(Context context) {
		// Throws ClassCastException for any context that is not this activity.
		return (Avg) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AbsoluteLayout absoluteLayout = new AbsoluteLayout(this);
		this.tcanvas = new TCanvas(this);
		this.tcanvas.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
		absoluteLayout.addView(this.tcanvas);
		setContentView(absoluteLayout);

		this.authentication = new Authentication();
		this.tHttp = new THttp();
		this.tmediaplayer = new TMediaPlayer(this);
		this.tKey = new TKey();
		this.handler = new Handler(Looper.getMainLooper());
		// Replies of the store service go to serviceMessage().
		this.tConnectStore = new TConnectStore(this, new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return tConnectStore.serviceMessage(msg);
			}
		}));
		this.tConnectStore.connect();

		this.tBgmMode = new TBgmMode(this, absoluteLayout, new TScreenStatus(getResources().getDisplayMetrics()));
		this.tBgmMode.show();
		this.handler.postDelayed(this.frame, FrameMillis);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		this.tKey.setKeyCode(keyCode);
		// Every key is consumed here, so Back does not end the activity directly; it reaches the
		// game only through the next tick.
		return true;
	}

	@Override
	protected void onDestroy() {
		this.handler.removeCallbacks(this.frame);
		this.tmediaplayer.stopAll();
		this.tConnectStore.disconnect();
		super.onDestroy();
	}
}
