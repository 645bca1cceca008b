package app.common;

/**
 * A value shown under a title.
 */
public class ToggleValue {
	private final String title;

	public ToggleValue(String title) {
		this.title = title;
	}
}
