/*
 * Builds up to four image layers (x short, x long, y short and tile) from a ScaledTilesSpec
 * resolved against a file. Each layer is kept only when its spec entry is present and its image
 * exists, otherwise it is null. isFullySet and isXSet tell callers whether the set is usable,
 * either through the tile alone or through the needed stretch pieces.
 */
package app.tiles;

import spec.ScaledTilesSpec;
import app.theme.ImageLayer;

import java.io.File;

/**
 * Set of 4 image layer.
 *
 */
public class TileSetImpl implements TileSet {

	final private ImageLayer xShort;
	final private ImageLayer xLong;
	final private ImageLayer yShort;
	final private ImageLayer tile;

	public TileSetImpl(File file, ScaledTilesSpec scaledTileSpec){

		// Each layer follows one pattern: a null spec entry gives null, otherwise a layer is built
		// with its TileKind and dropped when exists() returns false.
		ImageLayer xShort = null;
		if(scaledTileSpec.xshort == null){
			xShort = null;
		}else{
			xShort = new ImageLayer(file, scaledTileSpec.xshort, TileKind.X_SHORT);
		}
		this.xShort = xShort != null && xShort.exists() ? xShort : null;

		ImageLayer xLong = null;
		if(scaledTileSpec.xlarge == null){
			xLong = null;
		}else{
			// The spec field xlarge feeds the X_LONG layer.
			xLong = new ImageLayer(file, scaledTileSpec.xlarge, TileKind.X_LONG);
		}
		this.xLong = xLong != null && xLong.exists() ? xLong : null;

		ImageLayer yShort = null;
		if(scaledTileSpec.yshort == null){
			yShort = null;
		}else{
			yShort = new ImageLayer(file, scaledTileSpec.yshort, TileKind.Y_SHORT);
		}
		this.yShort = yShort != null && yShort.exists() ? yShort : null;

		ImageLayer tile = null;
		if(scaledTileSpec.tile == null){
			tile = null;
		}else{
			tile = new ImageLayer(file, scaledTileSpec.tile, TileKind.TILE);
		}
		this.tile = tile != null && tile.exists() ? tile : null;
	}

	@Override
    public ImageLayer getTile() {
		return this.tile;
	}

	@Override
    public ImageLayer getXShort() {
		return this.xShort;
	}

	@Override
    public ImageLayer getXLong() {
		return this.xLong;
	}

	@Override
    public ImageLayer getYShort() {
		return this.yShort;
	}

	/**
	 * Example: no tile but all three of x short, x long and y short present gives true; any one of
	 * those missing gives false.
	 */
	public boolean isFullySet(){
		return (this.tile != null && this.tile.exists())
				|| (this.xShort != null && this.xShort.exists()
				 && this.xLong != null && this.xLong.exists()
				 && this.yShort != null && this.yShort.exists());
	}

	/**
	 * Ignores y short: no tile with x short and x long present gives true even when y short is
	 * null.
	 */
	public boolean isXSet(){
		return (this.tile != null && this.tile.exists())
				|| (this.xShort != null && this.xShort.exists()
				 && this.xLong != null && this.xLong.exists());
	}

}
