/*
 * Creates a ToggleValue from a title, adding nothing else.
 */
package app.ui;

import app.common.ToggleValue;

public class TitledEntry extends ToggleValue {
	public TitledEntry(String title) {
		super(title);
	}
}
