package app.content;

import o0.m_2;
import o0.n_2;
import o0.p_2;

/**
 * <pre>
 * {
 *   "url" : "[url]",
 *   "appearance" : {
 *      "text" : "[text]",
 *      "textStyle" : "[text style]",
 *      "preview" : bool
 *   }
 * }
 * </pre>
 *
 */
@n_2(ignoreUnknown=true)
@p_2(p_2.a_2.NON_NULL)
public class WeblinkItem {

    @m_2 public static final String TYPE = ContentType.WEBLINK.value();

    public String url;
    /**
     * Null when the link has no appearance block.
     */
    public Appearance appearance;

    @n_2(ignoreUnknown=true)
    @p_2(p_2.a_2.NON_NULL)
    public static class Appearance {

        public String text;
        public String textStyle;
        /**
         * Boxed so an absent preview stays null rather than becoming false.
         */
        public Boolean preview;
    }
}
