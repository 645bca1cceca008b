/*
 * Contract for looking up one image layer per UI state: active, hover, focused, checked, pressed
 * and normal.
 */
package app.tiles;

import app.theme.ImageLayer;
import app.theme.Tile;

/**
 * Images per UI state.
 *
 */
public interface StateImages extends Tile {

	public ImageLayer getActive();
	public ImageLayer getHover();
	public ImageLayer getFocused();
	public ImageLayer getChecked();
	public ImageLayer getPressed();
	public ImageLayer getNormal();
}
