package api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A preset font offered by the server. number is the font used for digits, when it differs.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Font {
    public String id;
    public String name;
    public Integer order;
    public String sample;
    public String copyright;
    public Uris uris;
    public Font number;

    /**
     * Where the font file can be downloaded, per format.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Uris {
        public String ttf;
        public String otf;
    }
}
