package app.content;

import o0.m_2;
import o0.n_2;
import o0.p_2;

/**
 * <pre>
 * {
 *   "text" : "[text]"
 * }
 * </pre>
 *
 */
@n_2(ignoreUnknown=true)
@p_2(p_2.a_2.NON_NULL)
public class TextItem {

    /**
     * Tag from ContentType.TEXT, one of the two types hasText accepts.
     */
    @m_2 public static final String TYPE = ContentType.TEXT.value();

    public String text;
}
