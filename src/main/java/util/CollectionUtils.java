package util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import agreement.Transform;

/**
 * Small helpers for building and converting collections.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Returns a new modifiable set holding the given values.
     */
    @SafeVarargs
    public static <T> Set<T> toSet(T... values) {
        return new HashSet<T>(Arrays.asList(values));
    }

    /**
     * Returns a new modifiable set holding the values of the collection.
     */
    public static <T> Set<T> toSet(Collection<? extends T> values) {
        return new HashSet<T>(values);
    }

    /**
     * Applies transform to each value, in order, and adds the results to target; returns target.
     */
    public static <F, T, C extends Collection<? super T>> C mapInto(Collection<? extends F> values, C target, Transform<? super F, ? extends T> transform) {
        for (F value : values) {
            target.add(transform.apply(value));
        }
        return target;
    }

    /**
     * Returns a new list of the results of transform applied to each value, in order.
     */
    public static <F, T> List<T> transform(Collection<? extends F> values, Transform<? super F, ? extends T> transform) {
        return mapInto(values, new ArrayList<T>(values.size()), transform);
    }
}
