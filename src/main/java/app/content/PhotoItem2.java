package app.content;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * <pre>
 * {
 *   "uri" : "[uri]",
 *   "mimeType" : "[mime type]"
 * }
 * </pre>
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PhotoItem2 {

    /**
     * Tag from ContentType.PHOTO, which differs from the quatefen/photo tag of QuatefenPhotoItem.
     */
    @JsonIgnore public static final String TYPE = ContentType.PHOTO.value();

    public String uri;
    public String mimeType;
}
