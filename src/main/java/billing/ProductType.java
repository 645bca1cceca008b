/*
 * Maps the integer billing-kind codes 0, 1 and 2 to enum constants. The String lookup parses
 * decimal text, so "1" gives SUBSCRIPTION while "x", null or "9" give null.
 */
package billing;

public enum ProductType {

	/**
	 * 非消費課金
	 */
	NON_CONSUMABLE(0),

	/**
	 * 自動更新課金（定期購入）
	 */
	SUBSCRIPTION(1),

	/**
	 * 消費課金
	 */
	CONSUMABLE(2),

	;

	private final Integer code;

	ProductType(Integer code) {
		this.code = code;
	}
	
	public static ProductType valueOfSelf(Integer code) {
		for(ProductType v : values()) {
			if(v.code.equals(code)) {
				return v;
			}
		}
		return null;
	}
	
	public static ProductType valueOfSelf(String code) {
		try {
			return valueOfSelf(Integer.parseInt(code));
		} catch(NumberFormatException e) {
			return null;
		}
	}

	public Integer value() {
		return code;
	}
}
