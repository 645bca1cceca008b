/*
 * Declares whether an item is a selectable day and whether it is enabled.
 */
package app.calendar.view;

public interface Selectable {
    boolean isSelectableDay();

    boolean isEnabled();
}
