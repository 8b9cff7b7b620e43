package net.torrario.avg.dc2;

import android.view.KeyEvent;

/**
 * The key pressed since the last tick; KEYCODE_UNKNOWN when none.
 */
class TKey {
	/**
	 * Avg writes it on key down and resets it after every tick.
	 */
	private int keyCode = KeyEvent.KEYCODE_UNKNOWN;

	public int getKeyCode() {
		return this.keyCode;
	}

	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}
}
