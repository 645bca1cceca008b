/*
 * Builds up to four image layers (x short, x long, y short and tile) from a ScaledTilesSpec
 * resolved against a file, keeping each only when its image exists and storing null otherwise.
 * isFullySet and isXSet report whether enough layers are present: a tile alone suffices, otherwise
 * the needed stretch pieces must all exist. The copy constructor reuses the source's layer
 * objects.
 */
package app.tiles;

import spec.ScaledTilesSpec;
import app.theme.ImageLayer;

import java.io.File;

public class ScaledTileSetImpl implements ScaledTileSet {

	final private ImageLayer x_short;
	final private ImageLayer x_long;
	final private ImageLayer y_short;
	final private ImageLayer tile;

	public ScaledTileSetImpl(File file, ScaledTilesSpec bundle){

		// Each layer follows one pattern: a null spec entry gives null, otherwise a layer is built
		// with its TileKind and dropped when exists() returns false.
		ImageLayer x_short = null;
		if(bundle.xshort == null){
			x_short = null;
		}else{
			x_short = new ImageLayer(file, bundle.xshort, TileKind.X_SHORT);
		}
		this.x_short = x_short != null && x_short.exists() ? x_short : null;

		ImageLayer x_long = null;
		if(bundle.xlarge == null){
			x_long = null;
		}else{
			// The spec field xlarge feeds the X_LONG layer.
			x_long = new ImageLayer(file, bundle.xlarge, TileKind.X_LONG);
		}
		this.x_long = x_long != null && x_long.exists() ? x_long : null;

		ImageLayer y_short = null;
		if(bundle.yshort == null){
			y_short = null;
		}else{
			y_short = new ImageLayer(file, bundle.yshort, TileKind.Y_SHORT);
		}
		this.y_short = y_short != null && y_short.exists() ? y_short : null;

		ImageLayer tile = null;
		if(bundle.tile == null){
			tile = null;
		}else{
			tile = new ImageLayer(file, bundle.tile, TileKind.TILE);
		}
		this.tile = tile != null && tile.exists() ? tile : null;
	}

	/**
	 * A null source gives an all-null set, for which isFullySet and isXSet both return false.
	 */
	public ScaledTileSetImpl(ScaledTileSetImpl source) {
		this.x_short = source == null ? null : source.getXShort();
		this.x_long = source == null ? null : source.getXLong();
		this.y_short = source == null ? null : source.getYShort();
		this.tile = source == null ? null : source.getTile();
	}

	/**
	 * Example: no tile but x short, x long and y short all present gives true; with y short
	 * missing it gives false, while isXSet is still true.
	 */
	public boolean isFullySet(){
		return (this.tile != null && this.tile.exists())
				|| (this.x_short != null && this.x_short.exists()
				 && this.x_long != null && this.x_long.exists()
				 && this.y_short != null && this.y_short.exists());
	}

	public boolean isXSet(){
		return (this.tile != null && this.tile.exists())
				|| (this.x_short != null && this.x_short.exists()
				 && this.x_long != null && this.x_long.exists());
	}

	@Override
    public ImageLayer getTile() {
		return this.tile;
	}

	@Override
    public ImageLayer getXShort() {
		return this.x_short;
	}

	@Override
    public ImageLayer getXLong() {
		return this.x_long;
	}

	@Override
    public ImageLayer getYShort() {
		return this.y_short;
	}
}
