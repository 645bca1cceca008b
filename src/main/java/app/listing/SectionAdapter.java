/*
 * Extends the sticky-headers adapter with a per-position enabled flag and an item kind drawn from
 * five fixed kinds.
 */
package app.listing;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public interface SectionAdapter extends StickyListHeadersAdapter {
    public boolean isEnabledAt(int position);

    public ItemKind getItemKind(int position);

    public enum ItemKind {
        CAPTION,
        CAPTION_AND_NOTE,
        CAPTION_AND_OPTION,
        SWITCHER,
        CUSTOM
    }
}
