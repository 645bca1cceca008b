package app.astro;

import android.content.Context;

/**
 * A loader is responsible to load content of a view into one abstraction or data model.
 *
 */
public abstract class BaseLoader {


    public interface LoaderFactory {
        BaseLoader create(Context context);
    }

    /**
     * Returns a new EventDispatcher.DefaultLoaderFactory on every call, so factories are never
     * shared between callers unless a caller keeps one and passes it on.
     */
    public static LoaderFactory createFactory() {
        return new EventDispatcher.DefaultLoaderFactory();
    }

    /**
     * Populate the data model with the current content of the view.
     *
     * @param item data model to populate
     */
    public abstract void load(Object item);


    /**
     * Populate the view with the model data that may have been modified by UI view.
     * @param item to update
     */
    public abstract void update(Object item);


    /**
     * Release resources in the view.
     * @param item to release
     */
    public abstract void release(Object item);

}
