/*
 * Sets an enabled or disabled state from one boolean value.
 */
package app.paging2;

public interface EnabledCallback
{
    void setEnabledState(boolean enabled);
}
