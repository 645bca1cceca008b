/*
 * Maps view type codes to constants; valueOfSelf ignores case and returns null for unknown codes.
 * SELTATO_MAIN's code is "sakachomain", which differs from the constant name, so look it up by
 * code.
 */
package db;

public enum ViewType {
	/** 月間ビュー */
	MONTHLY("monthly"),
	/** 時間ビュー */
	TIMEVIEW("timeview"),
	/** 年間ビュー */
	YEARLY("yearly"),
	/** 年間リストビュー */
	YEARLY_LIST("yearlylist"),
	/** メインビュー */
	SELTATO_MAIN("sakachomain")
	;

	private final String code;
	
	private ViewType(String code) {
		this.code = code;
	}
	
	public static ViewType valueOfSelf(String v) {
		for (ViewType self : ViewType.values()) {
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
