/*
 * Maps the values stored for the recommendation settings to enum constants: the display mode as an
 * Integer code, the category as a string code. Each enum's valueOfSelf scans values() in
 * declaration order and returns the first constant whose code equals the argument, and value()
 * gives the code back for saving, so value() followed by valueOfSelf returns the same constant.
 */
package app.prefs;

/**
 * おすすめ設定の値
 */
public interface RecommendTypes {

    /**
     * おすすめ表示モード。value() は "recommend_setting_display_mode" に保存する値。
     */
    enum RecommendDisplayMode {
        /** 表示しない */
        HIDE(0),
        /** 今日のおすすめ */
        TODAY(1),
        /** 選択したおすすめ */
        SELECTED(2),
        /** すべてのおすすめ */
        ALL(3);

        /**
         * The number saved to the preference; changing a constant's code would leave values saved
         * under the old code unreadable, since valueOfSelf would then return null for them.
         */
        private final Integer code;

        RecommendDisplayMode(Integer code) {
            this.code = code;
        }

        /**
         * Unknown or null codes give null.
         */
        public static RecommendDisplayMode valueOfSelf(Integer code) {
            for (RecommendDisplayMode mode : values()) {
                // Compared with equals rather than ==, so a boxed Integer from any source matches;
                // for example valueOfSelf(2) gives SELECTED and valueOfSelf(4) gives null.
                if (mode.code.equals(code)) {
                    return mode;
                }
            }
            return null;
        }

        public Integer value() {
            return code;
        }
    }

    /**
     * おすすめカテゴリ。value() は "recommend_setting_selected_category" に保存する値。
     */
    enum RecommendCategory {
        WEATHER("weather"),
        TODAY("today"),
        ANNUAL_EVENTS("annual_events"),
        FES_KANTOU("fes_kantou"),
        OUTING("outing"),
        ART("art"),
        SPORTS("sports"),
        MUSIC("music"),
        ECONOMY("economy"),
        COOKING("cooking"),
        FOOD("food"),
        HOBBY("hobby"),
        FASHION("fashion"),
        FURTURE_TELLING("furture_telling"),
        TRAFFIC_INFORMATION("traffic_information"),
        GAME("game"),
        ANIME("anime");

        /**
         * The saved string; valueOfSelf matches it exactly and case-sensitively, so "Weather"
         * gives null while "weather" gives WEATHER.
         */
        private final String code;

        RecommendCategory(String code) {
            this.code = code;
        }

        /**
         * Unknown or null codes give null.
         */
        public static RecommendCategory valueOfSelf(String code) {
            for (RecommendCategory category : values()) {
                if (category.code.equals(code)) {
                    return category;
                }
            }
            return null;
        }

        public String value() {
            return code;
        }
    }
}
