package com.quatefen.sdk_ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.theme.ImageLayer;
import app.tiles.TileKind;

import spec.ImageSpec;

@RunWith(RobolectricTestRunner.class)
public class AbstractWinLinearLayoutTest {

	/** Offsets at which a 100x50 header draws an image of the given size and alignment (1 top, 2 right, 4 start, 8 bottom). */
	private static float[] drawnOffsets(int align, int imageWidth, int imageHeight) {
		Matrix matrix = new Matrix();
		draw(align, imageWidth, imageHeight, matrix, new Paint());
		float[] values = new float[9];
		matrix.getValues(values);
		return new float[]{ values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y] };
	}

	/** Draws an image of the given size and alignment as the theme image of a 100x50 header, with the given matrix and paint. */
	private static void draw(int align, int imageWidth, int imageHeight, Matrix matrix, Paint paint) {
		JHeaderLayout header = new JHeaderLayout(RuntimeEnvironment.getApplication(), null);
		header.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		header.layout(0, 0, 100, 50);
		ImageSpec spec = new ImageSpec();
		spec.path = "header.png";
		spec.align = align;
		ImageLayer layer = new ImageLayer(RuntimeEnvironment.getApplication().getCacheDir(), spec, TileKind.FIX);
		header.new AlignedBitmapDrawable(layer, 0, 0, 0, 0, 0).drawContent(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)),
				matrix, paint, new Rect(), layer, Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888));
	}

	/** A wide image aligned right ends at the right edge; a tall one aligned bottom ends at the bottom edge. */
	@Test
	public void themeImageAlignsOnTheAxisOfItsFlag() {
		// 40x10 covers 100x50 at 200x50, so its right end starts 100 px left of the view.
		assertEquals(-100f, drawnOffsets(2 | 1, 40, 10)[0], 0.5f);
		// 10x40 covers 100x50 at 100x400, so its bottom end starts 350 px above the view.
		assertEquals(-350f, drawnOffsets(4 | 8, 10, 40)[1], 0.5f);
	}

	/** The alpha and colour filter set on the drawable's reused paint outlast a draw of the theme image. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aDrawKeepsThePaintsAlphaAndColourFilter() {
		Paint paint = new Paint();
		paint.setAlpha(128);
		ColorFilter filter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
		paint.setColorFilter(filter);
		draw(2 | 1, 40, 10, new Matrix(), paint);
		assertEquals(128, paint.getAlpha());
		assertSame(filter, paint.getColorFilter());
	}
}
