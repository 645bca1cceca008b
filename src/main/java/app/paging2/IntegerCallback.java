/*
 * Reports a changed value, which as a boxed Integer can be null.
 */
package app.paging2;

public interface IntegerCallback {
    void onValueChanged(Integer value);
}
