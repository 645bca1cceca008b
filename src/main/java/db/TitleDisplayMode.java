/*
 * Maps title display modes to codes; valueOfSelf ignores case and falls back to DEFAULT (code
 * "regular") when no code matches.
 */
package db;

public enum TitleDisplayMode {
	/** 通常表示 */
	DEFAULT("regular"),
	/** アイコン表示 */
	ICON("icon"),
	/** 非表示 */
	DISAPPEAR("disappear"),
	;

	private final String code;
	private TitleDisplayMode(String code) {
		this.code = code;
	}

	public static TitleDisplayMode valueOfSelf(String v) {
		for (TitleDisplayMode self : TitleDisplayMode.values()) {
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
