/*
 * Chains pages into a single cursor. Whenever the current page is exhausted, hasNext closes it and
 * asks the subclass's nextIterator for another, and next reads from whichever page is current.
 * Subclasses build pages with openPage, which parses a reader into an ItemPage for the stored item
 * class.
 */
package app.paging;

import java.io.IOException;
import java.io.Reader;
import java.util.NoSuchElementException;

/**
 * 次ページを順次取得し、それらの中身を順番に返すIteratorを実装する.
 */
public abstract class PagingIterator<I extends PageIterator<E>, E> implements PageIterator<E> {
    private final Class<E> itemClass;
    private I currentIterator;

    public PagingIterator(Class<E> itemClass) {
        this.itemClass = itemClass;
    }

    @Override
    public void close() throws IOException {
        if(currentIterator != null) {
            currentIterator.close();
        }
    }

    @Override
    public boolean hasNext() throws IOException {
        if(currentIterator != null) {
            if(currentIterator.hasNext()) {
                return true;       // 次のアイテムが存在すればOK
            } else {
                currentIterator.close();   // 次がなければ閉じる
            }
        }
        // On the first call currentIterator is null, so nextIterator receives null as the request
        // for the first page.
        I nextIt = nextIterator(currentIterator);   // 次ページのIteratorを取得
        if(nextIt == null) {
            return false;   // 次ページなし
        } else {
            currentIterator = nextIt;
            // If the new page is empty, the recursive call closes it and requests another page.
            return hasNext();
        }
    }

    @Override
    public E next() throws IOException {
        if(!hasNext()) {
            throw new NoSuchElementException();
        }
        return currentIterator.next();
    }

    @Override
    public int size() {
        // Reports only the current page's size, not the total, and throws NullPointerException
        // before the first hasNext has loaded a page.
        return currentIterator.size();
    }

    /**
     * 次のIteratorを取得する.
     * <ul>
     *      <li>hasNext() にCallbackされる</li>
     *      <li>次ページを持たない場合はnullを返す</li>
     * </ul>
     * @param currentIterator 現在のIterator（未取得の場合はnull）
     * @return 次ページのIterator、なければnull
     */
    protected abstract I nextIterator(I currentIterator);

    protected ItemPage<E> openPage(Reader ir) {
        return openPage(ir, itemClass);
    }

    protected ItemPage<E> openPage(Reader ir, Class<E> cls) {
        return new ItemPage<E>(ir, cls);
    }
}
