/*
 * Reads one page of a JSON list response eagerly in the constructor. The reader is parsed into a
 * ListPage, the page and sync tokens are kept, and each item node is converted to itemClass into
 * an in-memory list. That list then backs hasNext, next and size, and close closes the reader.
 */
package app.paging;

import lombok.SneakyThrows;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import api.model.ListPage;
import api.model.PagedResult;

import com.fasterxml.jackson.core.JsonFactory;

import com.fasterxml.jackson.databind.JsonNode;
import json.JsonConverter;

/**
 * ページング用Iterator.
 */
public class ItemPage<E> implements PageIterator<E> {
    private int size;
    private String pageToken;
    private String syncToken;
    private Iterator<E> items;
    private Reader reader;
    private Class<E> itemClass;

    /**
     * SneakyThrows lets parse and conversion IOExceptions leave the constructor unchecked, so a
     * bad page fails here rather than during iteration.
     */
    @SneakyThrows
    public ItemPage(Reader ir, Class<E> itemClass) {
        reader = ir;
        this.itemClass = itemClass;
        JsonFactory factory = new JsonFactory();
        JsonConverter converter = new JsonConverter(factory);
        PagedResult result = parseItems(converter, ir);
        pageToken = result.getPageToken();
        syncToken = result.getSyncToken();
        List<E> tmp = new ArrayList<E>();
        for(JsonNode node : result.getItems()) {
            E item = converter.treeToValue(node, itemClass);
            tmp.add(item);
        }
        items = tmp.iterator();
        // size is the item count of this page only; it is fixed at construction and next does not
        // reduce it.
        size = tmp.size();
    }

    @Override
    public void close() throws IOException {
        if(reader != null) {
            reader.close();
        }
    }

    @Override
    public int size() {
        return size;
    }

    public String getPageToken() {
        return pageToken;
    }

    public String getSyncToken() {
        return syncToken;
    }

    @Override
    public boolean hasNext() {
        return items.hasNext();
    }

    @Override
    public E next() {
        return items.next();
    }

    @SneakyThrows
    public PagedResult parseItems(JsonConverter converter, Reader ir) {
        return converter.readValue(ir, ListPage.class);
    }
}
