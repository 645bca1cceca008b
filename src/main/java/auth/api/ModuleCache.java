package auth.api;

// Module availability, computed once and shared by all loaders.
public final class ModuleCache {
    /**
     * -1 means not yet computed. ModuleLoader.call fills both fields together.
     */
    static int moduleStatus = -1;
    static int moduleVersion = -1;
}
