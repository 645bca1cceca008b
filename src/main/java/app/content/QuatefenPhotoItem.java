/*
 * Jackson model for a content item tagged quatefen/photo, holding a URI, a MIME type, a verifier
 * string and an optional nested appearance. At both levels, null fields are left out when written
 * and unknown properties are skipped when read.
 */
package app.content;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * <pre>
 * {
 *   "uri" : "[uri]",
 *   "mimeType" : "[mime type]",
 *   "verifier" : "[value]",
 *   "appearance" : {
 *      "size" : "[size]",
 *      "frame" : bool
 *   }
 * }
 * </pre>
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QuatefenPhotoItem {

    @JsonIgnore public static final String TYPE = ContentType.QUATEFEN_PHOTO.value();

    public String uri;
    public String mimeType;
    public String verifier;
    public Appearance appearance;

    @JsonIgnoreProperties(ignoreUnknown=true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Appearance {

        public String size;
        /**
         * A boxed Boolean, so an absent frame flag stays null and is omitted from output instead
         * of defaulting to false.
         */
        public Boolean frame;
    }
}
