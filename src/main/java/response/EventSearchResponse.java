package response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Response of an event (calendar) search.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventSearchResponse extends SearchResponse {
    public EventSearchBody response;
}
