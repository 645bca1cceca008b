/*
 * A SectionIndexer that is also told which section was scrolled to.
 */
package app.paging2;

import android.widget.SectionIndexer;

public interface ScrollableSectionIndexer extends SectionIndexer {
	void onSectionScrolled(int section);
}
