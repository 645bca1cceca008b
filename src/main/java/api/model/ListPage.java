/*
 * Jackson fills items and both tokens from a list answer's JSON and skips unknown keys. The
 * getters hand them unchanged through PagedResult to readers.
 */
package api.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The JSON body of a list answer of the cloud API.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListPage implements PagedResult {
    /**
     * Items stay raw JSON nodes, so one page class serves every item type.
     */
    public List<JsonNode> items;
    public String pageToken;
    public String syncToken;

    @Override
    public List<JsonNode> getItems() {
        return items;
    }

    @Override
    public String getPageToken() {
        return pageToken;
    }

    @Override
    public String getSyncToken() {
        return syncToken;
    }
}
