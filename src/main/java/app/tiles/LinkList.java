package app.tiles;

import app.theme.TranslationEntry;

/**
 * List of link with icon image.
 *
 */
public interface LinkList {
	public int getCount();
	/**
	 * In LinkListImpl an index outside 0 to getCount()-1 gives null.
	 */
	public TranslationEntry getLink(int index);
}
