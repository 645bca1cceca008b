package response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Response of a node search, kept as a JSON tree.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSearchResponse extends SearchResponse {
    public JsonNode response;
}
