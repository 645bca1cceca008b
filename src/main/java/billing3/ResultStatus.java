/*
 * Maps the two result values read from a redirect URI to constants; valueOfSelf matches ignoring
 * case, so OK and ok both give SUCCESS, and returns null otherwise.
 */
package billing3;

/**
 * リダイレクト先のURLから取り出せるステータス
 */
public enum ResultStatus {
    SUCCESS("ok"),
    FAILURE("ng")
    ;
    private final String status;
    private ResultStatus(String status) {
        this.status = status;
    }
    public String value() {
        return status;
    }
    public static ResultStatus valueOfSelf(String target) {
        for( ResultStatus r : values() ) {
            if( r.status.equalsIgnoreCase(target) )
                return r;
        }
        return null;
    }
}
