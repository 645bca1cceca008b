package app.content;

import o0.m_2;
import o0.n_2;
import o0.p_2;

/**
 * Break item; has no fields.
 *
 */
@n_2(ignoreUnknown=true)
@p_2(p_2.a_2.NON_NULL)
public class BreakItem {

    /**
     * Tag taken from ContentType so the two strings cannot drift apart.
     */
    @m_2 public static final String TYPE = ContentType.BREAK.value();
}
