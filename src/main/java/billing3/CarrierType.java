/*
 * Maps each store or carrier to its identifier string; valueOfSelf finds one ignoring case and
 * returns null when nothing matches.
 */
package billing3;

/**
 * キャリア識別子
 */
public enum CarrierType {
    GOOGLE_PLAY("com.google.play"),
    APP_STORE("com.apple"),
    AU("com.kddi.au"),
    DOCOMO("jp.co.nttdocomo"),
    SOFTBANK("jp.softbank")
    ;
    private final String prefix;
    private CarrierType(String prefix) {
        this.prefix = prefix;
    }
    public String value() {
        return prefix;
    }
    public static CarrierType valueOfSelf(String target) {
        for( CarrierType t : values() ) {
            if( t.prefix.equalsIgnoreCase(target) )
                return t;
        }
        return null;
    }
}
