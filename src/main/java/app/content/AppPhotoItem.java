package app.content;

import o0.m_2;
import o0.n_2;
import o0.p_2;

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
@n_2(ignoreUnknown=true)
@p_2(p_2.a_2.NON_NULL)
public class AppPhotoItem {

    @m_2 public static final String TYPE = ContentType.QUATEFEN_PHOTO.value();

    public String uri;
    public String mimeType;
    public String verifier;
    /**
     * Null when the appearance block is absent. frame is boxed, so an unset value stays null
     * rather than false.
     */
    public Appearance appearance;

    @n_2(ignoreUnknown=true)
    @p_2(p_2.a_2.NON_NULL)
    public static class Appearance {

        public String size;
        public Boolean frame;
    }
}
