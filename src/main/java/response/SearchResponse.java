package response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A response of the search server: EventSearchResponse for the calendar searches, JsonSearchResponse
 * for the node searches.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class SearchResponse {

    /** What a search asks for, and so which response class its body is read into. */
    public enum SearchType {
        EventCalendar,
        PlatformCalendar,
        Node,
    }
}
