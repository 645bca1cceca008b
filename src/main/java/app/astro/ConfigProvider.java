/*
 * Interface that supplies a BaseLoader and declares an empty nested listener type.
 */
package app.astro;

public interface ConfigProvider {
    public static interface EventListener {
    }

    BaseLoader getConfig();
}
