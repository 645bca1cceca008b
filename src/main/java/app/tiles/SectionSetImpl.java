/*
 * Builds a page's header, footer and body from a PageSpec, each with its own acceptance test: the
 * header needs only isXSet (tile, or x short plus x long), the footer needs isFullySet (tile, or
 * all three stretch pieces), the body needs YTileSetImpl.isSet. A section that is absent or fails
 * its test is stored as null.
 */
package app.tiles;

import spec.PageSpec;
import app.theme.Tile;

import java.io.File;

/**
 * Header, footer and body of the page.
 *
 */
public class SectionSetImpl implements Tile {

	final private TileSetImpl header;
	final private TileSetImpl footer;
	final private YTileSetImpl body;

	public SectionSetImpl(File file, PageSpec theme){
		TileSetImpl header = null;
		if(theme.header == null){
			header = null;
		}else{
			header = new TileSetImpl(file, theme.header);
		}
		this.header = header != null && header.isXSet() ? header : null;

		TileSetImpl footer = null;
		if(theme.footer == null){
			footer = null;
		}else{
			footer = new TileSetImpl(file, theme.footer);
		}
		this.footer = footer != null && footer.isFullySet() ? footer : null;

		YTileSetImpl body = null;
		if(theme.body == null){
			body = null;
		}else{
			body = new YTileSetImpl(file, theme.body);
		}
		this.body = body != null && body.isSet() ? body : null;
	}

	/**
	 * Returns true whichever sections were kept, even when all three are null.
	 */
	public boolean isValid() {
		return true;
	}

	public YTileSetImpl getBody() {
		return this.body;
	}
	public TileSetImpl getFooter() {
		return this.footer;
	}
	public TileSetImpl getHeader() {
		return this.header;
	}
}
