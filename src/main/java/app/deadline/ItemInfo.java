/*
 * Immutable holder of an item's descriptive values, set once in the constructor and exposed as
 * public final fields. Nothing is checked, so any reference field may be null.
 */
package app.deadline;

import styles.Style;

public class ItemInfo {

	public final String title;
	public final String body;
	public final String author;
	public final String source;
	public final Style style;
	public final String language;
	public final String locale;
	public final String category;
	public final int priority;
	public ItemInfo(String title, String body, String author,
			String source, Style style, String language,
			String locale, String category, int priority) {
		this.title = title;
		this.body = body;
		this.author = author;
		this.source = source;
		this.style = style;
		this.language = language;
		this.locale = locale;
		this.category = category;
		this.priority = priority;
	}

}
