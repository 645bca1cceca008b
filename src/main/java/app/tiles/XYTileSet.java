package app.tiles;

import app.theme.ImageLayer;
import app.theme.Tile;

/**
 * Set of 2 image layers: x long and y long.
 *
 */
public interface XYTileSet extends Tile {

	/**
	 * Both getters may return the same layer, as SingleTile does.
	 */
	public ImageLayer getXLong();
	public ImageLayer getYLong();
}
