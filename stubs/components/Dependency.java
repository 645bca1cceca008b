// Stand-in for Firebase's component dependency (firebase-components, not served by any registry):
// names a type that a component needs from its container.
package components;

public final class Dependency {
    private final Class<?> type;

    private Dependency(Class<?> type) {
        this.type = type;
    }

    /** A dependency that must be present in the container. */
    public static Dependency g(Class<?> type) {
        return new Dependency(type);
    }

    public Class<?> getType() {
        return type;
    }
}
