package app.content;

public enum ContentType {

    TEXT("text"),
    WEBLINK("weblink"),
    BREAK("break"),
    PHOTO("photo"),
    QUATEFEN_PHOTO("quatefen/photo"),
    QUATEFEN_ATTACHMENT("quatefen/attachment"),
    ;
    private final String value;
    private ContentType(String value) {
        this.value = value;
    }

    /**
     * Matches ignoring case, e.g. "Quatefen/Photo" gives QUATEFEN_PHOTO. Null or unknown input returns
     * null rather than throwing.
     */
    public static ContentType valueOfSelf(String name) {
        for (ContentType e : values()) {
            if (e.value.equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    public String value() {
        return this.value;
    }

    /**
     * QUATEFEN_ATTACHMENT has a file but is not a photo type.
     */
    public boolean hasFile(){
        return PHOTO.equals(this) || QUATEFEN_PHOTO.equals(this) || QUATEFEN_ATTACHMENT.equals(this);
    }

    public boolean hasPhoto(){
        return PHOTO.equals(this) || QUATEFEN_PHOTO.equals(this);
    }

    public boolean hasText(){
        return TEXT.equals(this) || WEBLINK.equals(this);
    }
}
