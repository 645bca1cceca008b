package app.content;

import o0.m_2;
import o0.n_2;
import o0.p_2;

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
@n_2(ignoreUnknown=true)
@p_2(p_2.a_2.NON_NULL)
public class AttachmentItem {

    /**
     * Tag from ContentType.QUATEFEN_ATTACHMENT. All three fields may be left null.
     */
    @m_2 public static final String TYPE = ContentType.QUATEFEN_ATTACHMENT.value();

    public String uri;
    public String mimeType;
    public String name;
}
