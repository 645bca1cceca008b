/*
 * Callback interface whose accept takes one T and returns nothing.
 */
package agreement;

public interface Consumer<T> {
    void accept(T arg);
}
