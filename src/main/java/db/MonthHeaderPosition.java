/*
 * Maps month header positions to codes, with CENTER_ONE stored as "centerone"; valueOfSelf ignores
 * case and falls back to DEFAULT for unknown or null input.
 */
package db;

public enum MonthHeaderPosition {
	/** 通常表示 */
	DEFAULT("regular"),
	/** 中央表示 */
	CENTER("center"),
	/** 中央表示一行 */
	CENTER_ONE("centerone"),
	/** 非表示 */
	DISAPPEAR("disappear"),
	;

	private final String code;
	private MonthHeaderPosition(String code) {
		this.code = code;
	}

	public static MonthHeaderPosition valueOfSelf(String v) {
		for (MonthHeaderPosition self : MonthHeaderPosition.values()) {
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
