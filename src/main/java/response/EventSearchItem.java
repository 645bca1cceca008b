package response;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * One item of an event search; its events are kept as JSON and read by their dataModel.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventSearchItem {
    public List<JsonNode> events;
}
