/*
 * A closable cursor over items whose hasNext and next may throw IOException.
 */
package app.paging;

import java.io.IOException;

/**
 * （ページング対応の）カーソルとみなせるIterator.
 */
public interface PageIterator<E> {
    void close() throws IOException;

    int size();

    boolean hasNext() throws IOException;

    E next() throws IOException;
}
