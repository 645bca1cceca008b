package styles;

/**
 * Display style of an item; ItemInfo only holds it.
 */
public class Style {
}
