/*
 * Common row type; getKey returns an identifying key or null.
 */
package agendalist;

public interface ListItem {
    Long getKey();
}
