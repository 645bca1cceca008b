/*
 * Callback that carries one boolean result when a value changes.
 */
package app.walkthrough;

public interface OnValueChangedListener {

	void onValueChanged(boolean result);

}
