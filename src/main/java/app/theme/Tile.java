package app.theme;

/**
 * A set of theme images for one kind of widget (tile sets, state images, section sets), as the
 * theme's resource cache keeps them by widget type.
 */
public interface Tile {
}
