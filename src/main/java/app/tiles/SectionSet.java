/*
 * Groups the header, body and cover sections of one color set, each built as an XYTileSetImpl from
 * a ColoredSections spec. A section is kept only when its spec entry is present and isSet() is
 * true at construction; otherwise it is stored as null, so callers must check getters for null or
 * use hasBody.
 */
package app.tiles;

import spec.ColoredSections;

import java.io.File;

public class SectionSet {

	final private String colorSet;

	final private XYTileSetImpl header;
	final private XYTileSetImpl body;
	final private XYTileSetImpl cover;

	public SectionSet(File file, ColoredSections coloredSections){

		// The color set string is copied unchecked.
		this.colorSet = coloredSections.colorSet;

		XYTileSetImpl header = null;
		if(coloredSections.header == null){
			header = null;
		}else{
			header = new XYTileSetImpl(file, coloredSections.header);
		}
		this.header = header != null && header.isSet() ? header : null;

		XYTileSetImpl body = null;
		if(coloredSections.body == null){
			body = null;
		}else{
			body = new XYTileSetImpl(file, coloredSections.body);
		}
		this.body = body != null && body.isSet() ? body : null;

		XYTileSetImpl cover = null;
		if(coloredSections.cover == null){
			cover = null;
		}else{
			cover = new XYTileSetImpl(file, coloredSections.cover);
		}
		this.cover = cover != null && cover.isSet() ? cover : null;
	}

	public XYTileSetImpl getBody() {
		return this.body;
	}
	public String getColorSet() {
		return this.colorSet;
	}
	public XYTileSetImpl getCover() {
		return this.cover;
	}
	public XYTileSetImpl getHeader() {
		return this.header;
	}

	/**
	 * Repeats the isSet check on top of the null check rather than relying only on the
	 * constructor's filter.
	 */
	public boolean hasBody() {
		return this.body != null && this.body.isSet();
	}

}
