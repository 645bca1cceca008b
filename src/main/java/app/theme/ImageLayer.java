/*
 * Describes an image file under a temporary directory with an optional alignment bitmask, a
 * transparency percentage and a tile mode. Its predicates turn these into drawing decisions.
 */
package app.theme;

import java.io.File;

import app.tiles.TileKind;
import style.FontStyle;
import spec.ImageSpec;

public class ImageLayer {
	private final File file;
	private final Integer align;
	private final Float transparency;
	private final TileKind tileMode;
	
	/**
	 * Alignment and transparency stay null, so isNoAlign is true and getAlpha returns 127.
	 */
	public ImageLayer(File tempDir, FontStyle fontStyle, TileKind tileMode) {
		this.file = new File(tempDir, fontStyle.path);
		this.align = null;
		this.transparency = null;
		this.tileMode = tileMode;
	}
	
	public ImageLayer(File tempDir, ImageSpec style, TileKind tileMode) {
		this.file = new File(tempDir, style.path);
		this.align = style.align;
		this.transparency = style.transparency;
		this.tileMode = tileMode;
	}
	
	public File getFile() {
		return this.file;
	}

	public Float getTransparency() {
		return this.transparency;
	}

	public int getAlpha() {
		if (this.transparency == null) {
			// 50%
			return 127;
		} else {
			// Converts a percentage to 0–255: 40 gives 102, 50 gives round(127.5) = 128, and % 256
			// wraps any result above 255.
			return Math.round(this.transparency * 255 / 100) % 256;
		}
	}
	
	public boolean isRightAligned() {
		// Bit flags: right 2, start 4, bottom 8, top 1; center needs both 16 and 32 set, and
		// isNoAlign holds when the low six bits are all clear.
		return this.align != null && (this.align & 2) == 2;
	}
	
	public boolean isCenterAligned() {
		return this.align != null && (this.align & 48) == 48;
	}
	
	public boolean isStartAligned() {
		return this.align != null && (this.align & 4) == 4;
	}

	public boolean isNoAlign() {
		return this.align == null || ((this.align & 63) == 0);
	}
	
	public boolean isBottomAligned() {
		return this.align != null && (this.align & 8) == 8;
	}
	
	public boolean isTopAligned() {
		return this.align != null && (this.align & 1) == 1;
	}

	public boolean hasTransparency() {
		return this.transparency != null;
	}
	
	public boolean isTiled() {
		return TileKind.TILE.equals(this.tileMode);
	}

	public boolean exists() {
		return this.file.exists();
	}
}
