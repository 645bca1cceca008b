/*
 * A single-method function type mapping a T value to an R result.
 */
package agreement;

public interface Transform<T, R> {
    R apply(T t);
}
