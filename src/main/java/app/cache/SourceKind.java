package app.cache;

/**
 * 画像ソース種別
 */
public enum SourceKind {
    /**
     * アプリケーション内蔵画像
     */
    APP_RES("app_res"),
    /**
     * ローカル画像
     */
    LOCAL("local"),
    /**
     * オンライン画像
     */
    ONLINE("online");

    private final String value;

    /**
     * 画像ソース種別を定義する
     * @param value 種別分け文字列
     */
    private SourceKind(String value) {
        // This value is written as the "kind" query parameter in ImageSource2.toString().
        this.value = value;
    }

    /**
     * 種別文字列に一致する画像ソース種別を取得する
     * @param value 種別文字列
     * @return 画像ソース種別
     */
    public static SourceKind valueOfSelf(String value) {
        for(SourceKind s : values()) {
            // Matching ignores case, so "ONLINE" resolves to ONLINE. An unknown or null value
            // returns null.
            if(s.value.equalsIgnoreCase(value)) {
                return s;
            }
        }
        return null;
    }

    /**
     * 種別分け文字列を返す
     * @return 種別分け文字列
     */
    public String value() {
        return value;
    }
}
