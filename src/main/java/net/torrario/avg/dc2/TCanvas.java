/*
 * A View subclass that mainly holds shared drawing constants (wipe-effect ids, message modes, font
 * families), plus two static helpers. getPixelDensity sorts the app canvas height into a scale
 * bucket. scalingBitmap resizes a bitmap uniformly.
 */
package net.torrario.avg.dc2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;

public class TCanvas extends View {

	public static final boolean kindle = false;

	public static final Typeface gpFontFamily = Typeface.MONOSPACE;
	public static final Typeface amFontFamily = Typeface.DEFAULT;

	public static final int FontStyle = 0;
	public static final int ModeOff = 0;
	public static final int ModeSkip = 1;
	public static final int ModeAuto = 2;
	public static final int WipeNone = 0;
	public static final int WipeFlash = 1;
	public static final int WipeFade = 2;
	public static final int WipeFadeInMessage = 3;
	public static final int WipeFadeOutMessage = 4;
	public static final int WipeHTBlind = 5;
	public static final int WipeHBBlind = 6;
	public static final int WipeVLBlind = 7;
	public static final int WipeVRBlind = 8;
	public static final int WipeTtoB = 9;
	public static final int WipeBtoT = 10;
	public static final int WipeLtoR = 11;
	public static final int WipeRtoL = 12;
	public static final int WipeHin = 13;
	public static final int WipeHout = 14;
	public static final int WipeVin = 15;
	public static final int WipeVout = 16;
	public static final int WipeHShutter = 17;
	public static final int WipeVShutter = 18;
	public static final int WipeBoxin = 19;
	public static final int WipeBoxout = 20;
	public static final int WipeRRotate = 21;
	public static final int WipeLRotate = 22;
	public static final int WipeScrollUp = 23;
	public static final int WipeScrollDown = 24;
	public static final int WipeScrollLeft = 25;
	public static final int WipeScrollRight = 26;
	public static final int WipeMaskStep = 27;
	public static final int WipeMask = 28;
	public static final int WipeShake = 29;
	public static final int WipeShakeV = 30;
	public static final int WipeShakeH = 31;
	public static final int WipeShake2 = 32;
	public static final int WipeShakeV2 = 33;
	public static final int WipeShakeH2 = 34;
	/**
	 * This is a step value for scrolling wipes rather than a wipe id, even though it equals
	 * WipeFlash.
	 */
	public static final int WipeScrollPitch = 1;

	public TCanvas(Context context) {
		super(context);
	}

	/**
	 * Height buckets: below 480 gives 1.0, 480–639 gives 1.5, 640–1079 gives 2.0, and 1080 or more
	 * gives 3.0. For example, a 720-px canvas gives 2.0. Before layout the height is 0, which
	 * gives 1.0.
	 */
	public static float getPixelDensity(Context mContext) {
		float f;
		Avg avg = Avg.avg(mContext);
		int height = avg.tcanvas.getHeight();
		if (height < 480) {
			f = 1.0f;
		} else if (height >= 640 && height < 1080) {
			f = 2.0f;
		} else if (height >= 1080) {
			f = 3.0f;
		} else
			f = 1.5f;

		return f;
	}

	/**
	 * A null input returns null, and a factor of 1.0 returns the same object. Otherwise both sides
	 * are scaled and truncated, e.g. 100x50 at 1.5 gives 150x75. Any failure, such as a zero size,
	 * returns null.
	 */
	public static Bitmap scalingBitmap(Bitmap srcbmp, float scalingX) {
		Bitmap bmp = srcbmp;
		if (srcbmp != null) {
			if (scalingX != 1.0f) {
				int w = (int) (srcbmp.getWidth() * scalingX);
				int h = (int) (srcbmp.getHeight() * scalingX);
				try {
					bmp = Bitmap.createScaledBitmap(srcbmp, w, h, true);
				} catch (Exception e) {
					bmp = null;
				}
			}
		}
		return bmp;
	}

}
