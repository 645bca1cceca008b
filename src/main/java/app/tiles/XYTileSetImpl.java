/*
 * Builds x long, y long and tile layers from a SectionSpec resolved against a file, keeping each
 * only when its image exists. The tile has no getter and counts only toward isSet.
 */
package app.tiles;

import spec.SectionSpec;
import app.theme.ImageLayer;

import java.io.File;

public class XYTileSetImpl implements XYTileSet {

	final private ImageLayer x_long;
	final private ImageLayer y_long;
	final private ImageLayer tile;

	public XYTileSetImpl(File file, SectionSpec theme){

		ImageLayer x_long = null;
		if(theme.x == null){
			x_long = null;
		}else{
			x_long = new ImageLayer(file, theme.x, TileKind.X_LONG);
		}
		this.x_long = x_long != null && x_long.exists() ? x_long : null;

		ImageLayer y_long = null;
		if(theme.y == null){
			y_long = null;
		}else{
			y_long = new ImageLayer(file, theme.y, TileKind.Y_LONG);
		}
		this.y_long = y_long != null && y_long.exists() ? y_long : null;

		// A null tile entry or a missing image leaves the tile null.
		ImageLayer tile = null;
		if(theme.tile == null){
			tile = null;
		}else{
			tile = new ImageLayer(file, theme.tile, TileKind.TILE);
		}
		this.tile = tile != null && tile.exists() ? tile : null;
	}

	/**
	 * Example: a tile alone gives true; without a tile, x long and y long must both exist, so x
	 * long alone gives false.
	 */
	public boolean isSet(){
		return (this.tile != null && this.tile.exists())
			|| (this.x_long != null && this.x_long.exists() && this.y_long != null && this.y_long.exists());
	}

	@Override
    public ImageLayer getXLong() {
		return this.x_long;
	}

	@Override
    public ImageLayer getYLong() {
		return this.y_long;
	}

}
