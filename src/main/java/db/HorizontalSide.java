/*
 * Maps the left and right sides to their codes; valueOfSelf ignores case and returns null for
 * anything else.
 */
package db;

public enum HorizontalSide {
	/** 左側 */
	LEFT("left"),
	/** 右側 */
	RIGHT("right"),
	;

	private final String code;
	private HorizontalSide(String code) {
		this.code = code;
	}

	public static HorizontalSide valueOfSelf(String v) {
		for (HorizontalSide self : HorizontalSide.values()) {
			if (self.code.equalsIgnoreCase(v)) {
				return self;
			}
		}
		return null;
	}
	
	public String value() {
		return this.code;
	}
}
