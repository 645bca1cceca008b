package app.dialog;

/**
 * One picture of a picker grid: its media row id, MIME type and the path (URI text) it is read
 * from.
 */
public class GridItem {
    public final long id;
    public final String mimeType;
    public final String path;

    public GridItem(long id, String mimeType, String path) {
        this.id = id;
        this.mimeType = mimeType;
        this.path = path;
    }
}
