package spec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * An image for one UI state (state codes: 0 normal, 1 hover, 2 focused, 4 active, 5 pressed,
 * 6 checked).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StateImageSpec {
    public Integer states;
    public ImageSpec image;
}
