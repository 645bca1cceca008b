package api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The color of a mark: a preset id with its fill flag, or explicit colors.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MarkColor {
    public String id;
    public Boolean fill;
    public ThemeColors argb;
}
