package auth;

/**
 * What the browser authorization is asked for: a sign-in only, or a sign-in that goes on to a
 * purchase. Sent as the request_type parameter of the authorization URL.
 */
public enum RequestType {
    /** サインインのみ */
    LOGIN("login"),
    /** 購入 */
    PURCHASE("purchase"),
    ;

    private final String code;

    RequestType(String code) {
        this.code = code;
    }

    public String value() {
        return code;
    }
}
