/*
 * Supplier interface whose get takes nothing and returns a T.
 */
package agreement;

public interface Supplier<T> {
    T get();
}
