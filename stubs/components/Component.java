// Stand-in for Firebase's component description (firebase-components, not served by any
// registry): the type a component provides, what it depends on and the factory that builds it.
package components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Component<T> {
    private final Class<T> type;
    private final List<Dependency> dependencies;
    private final ComponentFactory factory;

    private Component(Class<T> type, List<Dependency> dependencies, ComponentFactory factory) {
        this.type = type;
        this.dependencies = Collections.unmodifiableList(dependencies);
        this.factory = factory;
    }

    /** Starts describing a component that provides the given type. */
    public static <T> Builder<T> a(Class<T> type) {
        return new Builder<T>(type);
    }

    public Class<T> getType() {
        return type;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public ComponentFactory getFactory() {
        return factory;
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final List<Dependency> dependencies = new ArrayList<Dependency>();
        private ComponentFactory factory;

        private Builder(Class<T> type) {
            this.type = type;
        }

        public Builder<T> add(Dependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(ComponentFactory factory) {
            this.factory = factory;
            return this;
        }

        /** A component needs a factory; one without it cannot be built. */
        public Component<T> build() {
            if (factory == null) {
                throw new IllegalStateException("Missing required property: factory.");
            }
            return new Component<T>(type, new ArrayList<Dependency>(dependencies), factory);
        }
    }
}
