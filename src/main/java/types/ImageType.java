/*
 * Image kinds keyed by codes 1 to 3; an unknown or null code looks up as null, and there is no
 * string overload.
 */
package types;

public enum ImageType {
    ICON(1),

    COVER_IMAGE(2),

    BACKGROUND(3);

    private final Integer code;

    ImageType(Integer code) {
        this.code = code;
    }

    public static ImageType valueOfSelf(Integer code) {
        for (ImageType presentation : values()) {
            if(presentation.code.equals(code)) {
                return presentation;
            }
        }
        return null;
    }

    public Integer value() {
        return this.code;
    }

}
