/*
 * Maps image display mode codes to constants; valueOfSelf ignores case and falls back to DEFAULT
 * (code "regular"), so unknown or null input never yields null.
 */
package db;

public enum ImageDisplayMode {
	/** 通常表示 */
	DEFAULT("regular"),
	/** サムネイル表示 */
	THUMBNAIL("thumbnail"),
	/** 非表示 */
	DISAPPEAR("disappear"),
	;

	private final String code;
	private ImageDisplayMode(String code) {
		this.code = code;
	}

	public static ImageDisplayMode valueOfSelf(String v) {
		for (ImageDisplayMode self : ImageDisplayMode.values()) {
			if (self.code.equalsIgnoreCase(v)) {
				return self;
			}
		}
		return DEFAULT;
	}
	
	public String value() {
		return this.code;
	}
}
