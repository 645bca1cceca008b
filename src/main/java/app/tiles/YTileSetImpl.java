/*
 * Builds x long, y long and tile layers from a YTilesSpec resolved against a file. Each layer is
 * kept only when its spec entry is present and its image exists, otherwise it is null, and isSet
 * reports whether the set is usable.
 */
package app.tiles;

import spec.YTilesSpec;
import app.theme.ImageLayer;

import java.io.File;

/**
 * Set of layers: tile, x long and y long.
 *
 */
public class YTileSetImpl implements YTileSet {

	final private ImageLayer xLong;
	final private ImageLayer yLong;
	final private ImageLayer tile;

	public YTileSetImpl(File file, YTilesSpec theme){

		// Each layer follows one pattern: a null spec entry gives null, otherwise a layer is built
		// with its TileKind and dropped when exists() returns false.
		ImageLayer xLong = null;
		if(theme.x == null){
			xLong = null;
		}else{
			xLong = new ImageLayer(file, theme.x, TileKind.X_LONG);
		}
		this.xLong = xLong != null && xLong.exists() ? xLong : null;

		ImageLayer yLong = null;
		if(theme.y == null){
			yLong = null;
		}else{
			yLong = new ImageLayer(file, theme.y, TileKind.Y_LONG);
		}
		this.yLong = yLong != null && yLong.exists() ? yLong : null;

		ImageLayer tile = null;
		if(theme.tile == null){
			tile = null;
		}else{
			tile = new ImageLayer(file, theme.tile, TileKind.TILE);
		}
		this.tile = tile != null && tile.exists() ? tile : null;
	}

	/**
	 * Example: a tile alone gives true; without a tile both x long and y long must exist, so y
	 * long alone gives false.
	 */
	public boolean isSet(){
		return (this.tile != null && this.tile.exists())
			|| (this.xLong != null && this.xLong.exists() && this.yLong != null && this.yLong.exists());
	}

	@Override
    public ImageLayer getTile() {
		return this.tile;
	}

	@Override
    public ImageLayer getXLong() {
		return this.xLong;
	}

	@Override
    public ImageLayer getYLong() {
		return this.yLong;
	}

}
