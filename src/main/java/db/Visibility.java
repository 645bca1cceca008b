/*
 * Maps the private and public visibility codes to constants; valueOfSelf ignores case and returns
 * null otherwise.
 */
package db;

public enum Visibility {
	/** 限定公開 */
	PRIVATE("private"),
	/** 公開 */
	PUBLIC("public"),
	;
	private final String code;
	
	Visibility(String code) {
		this.code = code;
	}
	
	public static Visibility valueOfSelf(String v) {
		for (Visibility self : Visibility.values()) {
			if (self.code.equalsIgnoreCase(v)) {
				return self;
			}
		}
		return null;
	}
	
	public String value() {
		return code;
	}

}
