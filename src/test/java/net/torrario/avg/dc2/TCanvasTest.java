/*
 * Checks that TCanvas buckets its pixel density by canvas height, and checks its static bitmap
 * scaling.
 */
package net.torrario.avg.dc2;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCanvasTest {
	@Test
	public void pixelDensityBucketsTheCanvasHeight() {
		Avg avg = Robolectric.buildActivity(Avg.class).setup().get();
		// Each height lies on a bucket edge: below 480 gives 1.0, 480–639 gives 1.5, 640–1079
		// gives 2.0 and 1080 gives 3.0.
		int[] heights = { 479, 480, 639, 640, 1079, 1080 };
		float[] densities = { 1.0f, 1.5f, 1.5f, 2.0f, 2.0f, 3.0f };
		for (int i = 0; i < heights.length; i++) {
			avg.tcanvas.layout(0, 0, 320, heights[i]);
			assertEquals("height " + heights[i], densities[i], TCanvas.getPixelDensity(avg), 0f);
		}
	}

	@Test
	public void scalingBitmapScalesBothAxes() {
		Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		Bitmap scaled = TCanvas.scalingBitmap(source, 1.5f);
		assertEquals(60, scaled.getWidth());
		assertEquals(45, scaled.getHeight());
		// A factor of 1.0 returns the same bitmap instance, and a null bitmap returns null.
		assertSame(source, TCanvas.scalingBitmap(source, 1.0f));
		assertNull(TCanvas.scalingBitmap(null, 2.0f));
	}
}
