/*
 * Maps integer state codes from StateImageSpec entries to image layers built with TileKind.FIX,
 * keeping only layers whose image exists. Each getter reads one fixed code: normal 0, hover 1,
 * focused 2, active 4, pressed 5, checked 6; a code with no entry gives null.
 */
package app.tiles;

import spec.StateImageSpec;
import app.theme.ImageLayer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Images keyed by state code.
 *
 */
public class StateImagesImpl implements StateImages {

	final private Map<Integer, ImageLayer> images;

	public StateImagesImpl(File file, List<StateImageSpec> images){

		this.images = new HashMap<Integer, ImageLayer>();
		for(StateImageSpec image : images){

			final ImageLayer layer = new ImageLayer(file, image.image, TileKind.FIX);

			if(layer.exists()){
				// A later spec with the same states code replaces the earlier layer.
				this.images.put(image.states, layer);
			}
		}
	}

	/**
	 * Copies the source's entries into a new map, so later additions to either do not affect the
	 * other; a null source gives an empty set.
	 */
	public StateImagesImpl(final StateImagesImpl source) {

		this.images = new HashMap<Integer, ImageLayer>();

		if(source!=null)
			this.images.putAll(source.images);
	}

	@Override
    public ImageLayer getActive() {
		return this.images.get(4);
	}

	@Override
    public ImageLayer getHover() {
		return this.images.get(1);
	}

	@Override
    public ImageLayer getFocused() {
		return this.images.get(2);
	}

	@Override
    public ImageLayer getChecked() {
		return this.images.get(6);
	}

	@Override
    public ImageLayer getPressed() {
		return this.images.get(5);
	}

	@Override
    public ImageLayer getNormal() {
		return this.images.get(0);
	}

	public boolean hasImages() {
		return this.images.size()>0;
	}

	/**
	 * Entries from source overwrite any with the same state code; a null source is ignored.
	 */
	public void addAll(StateImagesImpl source) {
		if(source!=null)
			this.images.putAll(source.images);
	}
}
