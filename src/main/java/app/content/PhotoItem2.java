package app.content;

import o0.m_2;
import o0.n_2;
import o0.p_2;

/**
 * <pre>
 * {
 *   "uri" : "[uri]",
 *   "mimeType" : "[mime type]"
 * }
 * </pre>
 *
 */
@n_2(ignoreUnknown=true)
@p_2(p_2.a_2.NON_NULL)
public class PhotoItem2 {

    /**
     * Tag from ContentType.PHOTO, which differs from the quatefen/photo tag of AppPhotoItem.
     */
    @m_2 public static final String TYPE = ContentType.PHOTO.value();

    public String uri;
    public String mimeType;
}
