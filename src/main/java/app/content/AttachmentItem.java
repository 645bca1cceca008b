package app.content;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * <pre>
 * {
 *   "uri" : "[uri]",
 *   "mimeType" : "[mime type]",
 *   "name" : "[name]"
 * }
 * </pre>
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AttachmentItem {

    /**
     * Tag from ContentType.QUATEFEN_ATTACHMENT. All three fields may be left null.
     */
    @JsonIgnore public static final String TYPE = ContentType.QUATEFEN_ATTACHMENT.value();

    public String uri;
    public String mimeType;
    public String name;
}
