package app.tiles;

import app.theme.ImageLayer;
import app.theme.Tile;

/**
 * Set of 4 image layers: tile, x short, x long and y short.
 *
 */
public interface ScaledTileSet extends Tile {

	/**
	 * The implementations here return null for any layer that is absent.
	 */
	public ImageLayer getTile();
	public ImageLayer getXShort();
	public ImageLayer getXLong();
	public ImageLayer getYShort();
}
