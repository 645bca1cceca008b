/*
 * Maps color set codes to constants; valueOfSelf matches ignoring case and returns null for an
 * unknown code, while NULL is an ordinary constant with code "null".
 */
package db;

public enum ColorSetType {
	/** プリセットカラーセット */
	PRESET("preset"),
	
	/** カスタムカラーセット */
	CUSTOM("custom"),
	
	/** 機能 */
	FUNCTION("function"),
	
	/** カラー変更無効 */
	NULL("null")
	;
	
	private final String code;
	private ColorSetType(String aCode) {
		code = aCode;
	}
	
	public static ColorSetType valueOfSelf(String v) {
		for (ColorSetType self : ColorSetType.values()) {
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
