package app.tiles;

import app.theme.ImageLayer;
import app.theme.Tile;

/**
 * Set of layers: tile, x long and y long.
 *
 */
public interface YTileSet extends Tile {

	/**
	 * YTileSetImpl returns null for any layer that is absent.
	 */
	public ImageLayer getTile();
	public ImageLayer getXLong();
	public ImageLayer getYLong();
}
