package response;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of an event search: the found items and the user info that later requests send back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventSearchBody {
    public List<EventSearchItem> items;
    public UserInfo userInfo;
}
