/*
 * Wraps one image path as a single ImageLayer, built from a fresh ImageSpec with the given
 * transparency, and returns that same layer for both the x long and y long sides.
 */
package app.tiles;

import spec.ImageSpec;
import app.theme.ImageLayer;

import java.io.File;

/**
 * Single image.
 *
 */
public class SingleTile implements XYTileSet {

	final private ImageLayer tile;

	public SingleTile(File file, Float transparency, String path){

		ImageSpec image = new ImageSpec();
		image.align = 5;
		image.transparency = transparency;
		image.path = path;

		// Unlike the tile set classes, no exists() check is made, so the layer is kept even if its
		// image is absent.
		this.tile = new ImageLayer(file, image, TileKind.X_LONG);
	}

	@Override
    public ImageLayer getXLong() {
		return this.tile;
	}

	@Override
    public ImageLayer getYLong() {
		return this.tile;
	}
}
