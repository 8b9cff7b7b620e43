package net.torrario.avg.dc2;

import android.util.DisplayMetrics;

/**
 * Size and place of the game surface on the display.
 */
class TScreenStatus {
	float density;
	int surfaceWidth;
	int surfaceHeight;
	int left;
	int top;

	TScreenStatus(DisplayMetrics displayMetrics) {
		this.density = displayMetrics.density;
		// The surface covers the whole display.
		this.surfaceWidth = displayMetrics.widthPixels;
		this.surfaceHeight = displayMetrics.heightPixels;
		// The surface starts at the display's top left corner, so both offsets are zero.
		this.left = 0;
		this.top = 0;
	}
}
