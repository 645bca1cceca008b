package spec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One window image set (winImages entry): header, footer and body.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PageSpec {
    public ScaledTilesSpec header;
    public ScaledTilesSpec footer;
    public YTilesSpec body;
}
