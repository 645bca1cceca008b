package app.cache;

import android.net.Uri;

import com.quatefen.sdk_common.download.UriWithAuth;

import java.io.File;

/**
 * Where a cached image comes from: the app's resources, a local file or the network. Each source
 * has its own cache folder and key prefix, named by value(). The nested ImageItem types name one
 * image of a source.
 */
public enum ImageSource {
    QUATEFEN_RES(0),
    LOCAL_FILE(1),
    ONLINE(2);

    private final int value;

    ImageSource(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * The source with the given value, or null.
     */
    public static ImageSource valueOfSelf(int value) {
        for (ImageSource s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        return null;
    }

    /**
     * One image of a source: its id names the cache entry, its option key the variant (size).
     */
    public static abstract class ImageItem {
        public abstract String getItemId();

        /**
         * The item id with its option key ("itemId_opt_optionKey"), as the caches key one size of
         * an item.
         */
        public String getKey() {
            return getItemId() + "_opt_" + getOptionKey();
        }

        public abstract String getOptionKey();

        /** Two items are the same image when their keys are (a view's item against its load's). */
        @Override
        public boolean equals(Object other) {
            return other instanceof ImageItem && getKey().equals(((ImageItem) other).getKey());
        }

        @Override
        public int hashCode() {
            return getKey().hashCode();
        }
    }

    /**
     * An image read from a file or a URI (file, content or http(s)), wanted at a size; 0x0 means
     * the image's own size.
     */
    public static class FileImageItem extends ImageItem {
        private final UriWithAuth source;
        private int width;
        private int height;

        public FileImageItem(UriWithAuth source, int width, int height) {
            this.source = source;
            this.width = width;
            this.height = height;
        }

        public FileImageItem(Uri uri, int width, int height) {
            this(new UriWithAuth(uri), width, height);
        }

        public FileImageItem(File file, int width, int height) {
            this(Uri.fromFile(file), width, height);
        }

        public FileImageItem(Uri uri) {
            this(uri, 0, 0);
        }

        public FileImageItem(File file) {
            this(file, 0, 0);
        }

        /**
         * uri is a URI string, or a file path when it has no scheme.
         */
        public FileImageItem(String uri) {
            this(Uri.parse(uri).getScheme() == null ? Uri.fromFile(new File(uri)) : Uri.parse(uri));
        }

        /**
         * Whether the URI is fetched from the network (http or https).
         */
        public static boolean isOnline(Uri uri) {
            String scheme = uri == null ? null : uri.getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        }

        public static boolean isOnline(UriWithAuth source) {
            return source != null && isOnline(source.uri);
        }

        public boolean isOnline() {
            return isOnline(source);
        }

        public UriWithAuth getSource() {
            return source;
        }

        public Uri getUri() {
            return source.uri;
        }

        /**
         * The file for a file URI, else null.
         */
        public File getFile() {
            Uri uri = getUri();
            return uri != null && "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
        }

        /**
         * Whether the item is a local file.
         */
        public boolean hasFile() {
            return getFile() != null;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String getItemId() {
            return String.valueOf(getUri());
        }

        @Override
        public String getOptionKey() {
            return width + "x" + height;
        }
    }

    /**
     * An image of the app's own resources, by resource id.
     */
    public static class ResourceImageKey extends ImageItem {
        private final int resourceId;

        public ResourceImageKey(int resourceId) {
            this.resourceId = resourceId;
        }

        public int getResourceId() {
            return resourceId;
        }

        /**
         * The resource id of a resource key, or -1 for any other item.
         */
        public static int getResourceId(ImageItem item) {
            return item instanceof ResourceImageKey ? ((ResourceImageKey) item).resourceId : -1;
        }

        @Override
        public String getItemId() {
            return String.valueOf(resourceId);
        }

        @Override
        public String getOptionKey() {
            return "";
        }
    }
}
