/*
 * Builds a list of links from LinkSpec entries, pairing each URL and text with an icon resolved
 * against the given file and color mode. Only entries whose TranslationEntry reports isValid are
 * kept, in the order given.
 */
package app.tiles;

import app.settings.ColorMode;
import spec.LinkSpec;
import app.theme.FileEntry;
import app.theme.TranslationEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * List of link with icon image.
 *
 */
public class LinkListImpl implements LinkList {

	final private List<TranslationEntry> links;

	public LinkListImpl(File file, List<LinkSpec> obj, ColorMode colorMode){

		this.links = new ArrayList<TranslationEntry>();
		for(LinkSpec link : obj){
			final TranslationEntry item = new TranslationEntry(link.url, link.text, new FileEntry(file, link.icon, colorMode));
			if(item.isValid()) this.links.add(item);
		}
	}

	@Override
    public int getCount() {
		return this.links.size();
	}

	@Override
    public TranslationEntry getLink(int index) {
		// Indices count only the kept entries; a negative or too-large index returns null rather
		// than throwing.
		return (index >= 0 && index < this.links.size()) ? this.links.get(index) : null;
	}
}
