package api.model;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * One page of a list answer: its items as JSON nodes, to be turned into the item class by the
 * reader, and the tokens for the next page or for the next sync.
 */
public interface PagedResult {
    List<JsonNode> getItems();

    String getPageToken();

    String getSyncToken();
}
