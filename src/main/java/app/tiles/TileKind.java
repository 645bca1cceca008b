/*
 * Enum of tile layer kinds, each tied to an Integer code from 0 to 5 that images are built with.
 */
package app.tiles;

public enum TileKind {

    FIX(0),
    X_SHORT(1),
    X_LONG(2),
    Y_SHORT(3),
    Y_LONG(4),
    TILE(5),
    ;

    private final Integer value;
    private TileKind(Integer value) {
        this.value = value;
    }
    /**
     * Compares codes with equals, so a null argument or a code outside 0 to 5 returns null.
     */
    public static TileKind valueOfSelf(Integer predicate) {
        for (TileKind e : values()) {
            if (e.value.equals(predicate)) {
                return e;
            }
        }
        return null;
    }
    public Integer value() {
        return this.value;
    }
}
