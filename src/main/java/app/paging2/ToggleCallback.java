/*
 * Reports the new boolean value of a toggle.
 */
package app.paging2;

public interface ToggleCallback
{
    void onToggled(boolean value);
}
