/*
 * Maps icon set codes to constants; valueOfSelf ignores case and returns null if nothing matches,
 * and NULL is the constant whose code is "null".
 */
package db;

public enum IconSetType {
	/** プリセットアイコンセット */
	PRESET("preset"),
	
	/** カスタムアイコンセット */
	CUSTOM("custom"),
	
	/** アイコン変更無効 */
	NULL("null")
	;
	
	private final String code;
	private IconSetType(String aCode) {
		code = aCode;
	}
	
	public static IconSetType valueOfSelf(String v) {
		for (IconSetType self : IconSetType.values()) {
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
